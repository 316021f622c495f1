// Stands in for the FancyGifDialog library's FancyGifDialogListener. Written for this project from
// its caller, HexcodeActivity.
package com.shashank.sony.fancygifdialoglib;

public interface FancyGifDialogListener {

    void OnClick();
}
