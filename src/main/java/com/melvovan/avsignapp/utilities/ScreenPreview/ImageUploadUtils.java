/*
 * Builds one JPEG preview from a list of bitmaps, stores it in the app's private files directory
 * as the player ID plus ".jpg", and uploads it to S3 with Cognito credentials. saveBitmaps must
 * run before upload, because upload does nothing when that file is missing. deleteSavedImage
 * removes the same file afterwards. All three methods build the path the same way from the
 * activity and the ID given to the constructor.
 */
package com.melvovan.avsignapp.utilities.ScreenPreview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageUploadUtils {
    private CognitoCachingCredentialsProvider credentialsProvider;
    private String PLAYER_ID;

    private Activity activity;
    private ArrayList<Bitmap> bitmaps;

    /**
     * The list is kept by reference, so changes the caller makes to it before saveBitmaps is
     * called are seen there.
     */
    public ImageUploadUtils(Activity currentActivity,String ID,ArrayList<Bitmap> Bitmaps){
        activity = currentActivity;
        bitmaps = Bitmaps;
        PLAYER_ID = ID;
        credentialsProvider = new CognitoCachingCredentialsProvider(
                currentActivity,
                "YOUR_IDENTITY_POOL_ID", // Your Cognito Identity Pool ID
                Regions.CA_CENTRAL_1
        );
    }

    public void upload(){
        File file= new File(activity.getFilesDir().getAbsolutePath(),PLAYER_ID+".jpg");
        // Without a saved file no transfer starts and nothing is logged.
        if(file.exists()){
            AmazonS3Client s3Client = new AmazonS3Client( credentialsProvider);
            TransferUtility transferUtility = new TransferUtility(s3Client,activity);
            // The object key is "preview-screenshots/" plus the player ID plus ".jpg", so each
            // player's upload replaces its previous one, and PublicRead makes the object readable
            // without credentials.
            TransferObserver observer = transferUtility.upload(
                    "example-bucket",              //THIS IS THE BUCKET NAME ON S3
                    "preview-screenshots/" + PLAYER_ID+".jpg",             //THIS IS THE FILE NAME FOR S3(What will be it called in S3?)
                    file,     //PASS IN A java.io.FILE OBJECT THAT YOU WANT TO UPLOAD TO S3
                    CannedAccessControlList.PublicRead
            );
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {

                }

                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {


                }

                // Only failures are reported, logged under the app's package name as the tag.
                public void onError(int id, Exception ex) {
                    Log.e(activity.getPackageName(),"preview screen: "+ex.toString());

                }
            });
        }

    }


    /**
     * Stacks every bitmap vertically in list order, so that the first one is on top, then writes
     * the result at full JPEG quality. An empty list throws at get(0).
     */
    public void saveBitmaps(){
        Bitmap bitmap = bitmaps.get(0);
        if(bitmaps.size()==2){
            bitmap = combineBitmap(bitmap,bitmaps.get(1));
        }else if(bitmaps.size()>2){
            // Each pass appends the next bitmap below the running result, so n bitmaps take n-1
            // combines.
            for (int i = 0; i< bitmaps.size()-1; i++){
                bitmap = combineBitmap(bitmap,bitmaps.get(i+1));
            }
        }

        File file= new File(activity.getFilesDir().getAbsolutePath(),PLAYER_ID+".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The output takes the base's width and config, and its height is the sum of both heights; for
     * example, a 1080x1920 base and a 540x300 overlay give 1080x2220. Anything of bmp2 wider than
     * base is cut off.
     */
    private Bitmap combineBitmap(Bitmap base, Bitmap bmp2){
        Bitmap bmOverlay = Bitmap.createBitmap(base.getWidth(), base.getHeight()+bmp2.getHeight(), base.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        int top = base.getHeight();

        canvas.drawBitmap(base, 0, 0, null);
        canvas.drawBitmap(bmp2, 0, top, null);
        return bmOverlay;
    }

    public void deleteSavedImage(){
        File fdelete = new File(activity.getFilesDir().getAbsolutePath(), PLAYER_ID+".jpg");
        // The boolean result is ignored, so a missing file is silently accepted.
        fdelete.delete();
    }
}
