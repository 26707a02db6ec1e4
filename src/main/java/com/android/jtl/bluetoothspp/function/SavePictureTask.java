/*
 * Saves captured picture bytes off the main thread and restores capture state afterwards: creation
 * disables CameraActivity.canCapture, doInBackground writes the data through savePicture, and
 * onPostExecute on the main thread rescans the saved path, re-enables capture and hides the
 * preview border.
 */
package com.android.jtl.bluetoothspp.function;

import android.os.AsyncTask;

class SavePictureTask extends AsyncTask<Void, Void, Void> {

    final CameraActivity activity;
    private byte[] pictureData;
    private String savedPath;

    public SavePictureTask(CameraActivity activity, byte[] pictureData) {
        this.activity = activity;
        this.pictureData = pictureData;
        // Capture is blocked from the moment the task is created, before execute runs.
        this.activity.canCapture = false;
    }

    protected Void savePicture(Void... args) {
        this.savedPath = activity.savePicture(this.pictureData);
        return null;
    }

    protected void handleSaved(Void result) {
        super.onPostExecute(result);
        try {
            activity.refreshMedia(this.savedPath);
            activity.canCapture = true;
            if (activity.preview != null) {
                activity.preview.setBorderVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void[] voids) {
        return savePicture(voids);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        handleSaved(aVoid);
    }
}
