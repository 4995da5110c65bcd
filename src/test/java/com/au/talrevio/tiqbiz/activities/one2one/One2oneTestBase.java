package com.au.talrevio.tiqbiz.activities.one2one;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.model.managers.One2oneManager;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** The chat tests' shared steps. */
abstract class One2oneTestBase extends AppTestBase {

    /** The demo user's conversations, stored as the chat tab stores them. */
    static void syncConversations() {
        final boolean[] done = new boolean[1];
        One2oneManager.updateConversationsFromServer(context(), (response, isError) -> done[0] = true);
        waitUntil("the conversations", () -> done[0]);
    }

    /** Taps an item of the list dialog the app shows last. */
    static void chooseDialogItem(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    /** A JPEG in the gallery, as its picker returns one. */
    static Uri galleryPhoto(int width, int height) throws IOException {
        File photo = new File(context().getCacheDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        return Uri.fromFile(photo);
    }

    static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
