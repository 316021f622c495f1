/*
 * Collects bitmaps for a screen preview: a capture of the activity's root view first, then a
 * half-size frame from each registered video TextureView. Texture views are kept per zone ID in a
 * static list, so registrations made through any instance are visible to all instances until
 * clearTextureViews replaces the list.
 */
package com.melvovan.avsignapp.utilities.ScreenPreview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;

public class Snapshot {
    private Activity activity;
    /**
     * Static and shared by every Snapshot; holds at most one entry per zone ID as long as entries
     * are added only through addTexture.
     */
    private static ArrayList<VideoZoneTextureView> VideoZoneTextureViews = new ArrayList<>();

    public Snapshot(Activity currentActivity){
        activity=currentActivity;
    }
    /**
     * Leaves activity null, so an instance built this way can only register or clear textures;
     * getAllBitmaps needs the Activity constructor.
     */
    public Snapshot(){

    }


    private Bitmap getScreenShot(View view) {
        View screenView = view.getRootView();
        screenView.setDrawingCacheEnabled(true);
        // Crops the root view's drawing cache from its top-left corner to the passed view's size.
        Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache(),0,0 , view.getWidth(),view.getHeight());
        screenView.setDrawingCacheEnabled(false);
        return bitmap;
    }
    public ArrayList<Bitmap> getAllBitmaps(){
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        bitmaps.add(getScreenShot(activity.getWindow().getDecorView().getRootView()));
        for (int i = 0; i< VideoZoneTextureViews.size(); i++){
            // Requests a frame at half the view's width and height, so an 800x600 texture yields
            // 400x300. Null frames are skipped.
            Bitmap textureBmp = VideoZoneTextureViews.get(i).getTextureView().getBitmap(VideoZoneTextureViews.get(i).getTextureView().getWidth()/2, VideoZoneTextureViews.get(i).getTextureView().getHeight()/2);
            if(textureBmp!=null){
                bitmaps.add(textureBmp);
            }
        }
        return bitmaps;
    }

    public void clearTextureViews(){
        VideoZoneTextureViews = new ArrayList<>();
    }

    /**
     * Replaces the texture of an existing zone ID, otherwise appends a new entry.
     */
    public void addTexture(int ZoneID,TextureView textureView){

        if(VideoZoneTextureViews.size()<1) {
            VideoZoneTextureViews.add(new VideoZoneTextureView(ZoneID,textureView));
        }else {
            boolean allEmpty = true;
            for (int i = 0; i< VideoZoneTextureViews.size(); i++){
                if(ZoneID==VideoZoneTextureViews.get(i).getZoneID()){
                    VideoZoneTextureViews.get(i).setTextureView(textureView);
                    allEmpty =false;
                }
            }
            if(allEmpty){
                VideoZoneTextureViews.add(new VideoZoneTextureView(ZoneID,textureView));
            }
        }
    }
    class VideoZoneTextureView{
        int ZoneID;
        TextureView textureView;
        VideoZoneTextureView(int zoneID, TextureView textureView){
            this.ZoneID=zoneID;
            this.textureView=textureView;
        }

        int getZoneID(){
            return ZoneID;
        }
        public TextureView getTextureView() {
            return textureView;
        }

        void setTextureView(TextureView textureView) {
            this.textureView = textureView;
        }
    }
}
