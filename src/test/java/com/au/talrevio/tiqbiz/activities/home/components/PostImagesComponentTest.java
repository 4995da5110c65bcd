/*
 * Tests the image tiles of the first home card: a tap opens ImagePreviewActivity with every image
 * endpoint of the post and the index of the tile tapped, and offline the preview opens only while
 * the images are cached. openTiles waits until both tiles have a drawable, so each tap acts on
 * loaded images.
 */
package com.au.talrevio.tiqbiz.activities.home.components;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.common.ImagePreviewActivity;
import com.au.talrevio.tiqbiz.activities.home.HomeTab;
import com.au.talrevio.tiqbiz.networking.ImageManager;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PostImagesComponentTest extends HomeTab {

    /** The sports day post's tiles, once their images have come from the server. */
    private ViewGroup openTiles() {
        openHome();
        ViewGroup tiles = (ViewGroup) card(0).findViewById(R.id.image_attachments_layout);
        // The card must have exactly two tiles, one per image.
        assertEquals(2, tiles.getChildCount());
        waitUntil("the images", () -> image(tiles, 0).getDrawable() != null && image(tiles, 1).getDrawable() != null);
        return tiles;
    }

    private static ImageView image(ViewGroup tiles, int index) {
        // Each tile is a ViewGroup whose first child is its ImageView.
        return (ImageView) ((ViewGroup) tiles.getChildAt(index)).getChildAt(0);
    }

    private static void tap(ViewGroup tiles, int index) {
        ViewGroup tile = (ViewGroup) tiles.getChildAt(index);
        // The click goes to the tile's last child, not to the image itself.
        tile.getChildAt(tile.getChildCount() - 1).performClick();
    }

    @Test
    public void tappingAnImageOpensThePreviewOfThePostsImages() {
        ViewGroup tiles = openTiles();
        tap(tiles, 1);

        Intent preview = nextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Arrays.asList("businesses/1/attachments/201", "businesses/1/attachments/202"),
                preview.getStringArrayListExtra("image_end_points"));
        // Index 1, because the second tile was tapped.
        assertEquals(1, preview.getIntExtra("image_index", -1));
        assertEquals("Riverside Primary School", preview.getStringExtra("title"));
        assertEquals("Sports day photos", preview.getStringExtra("subtitle"));
    }

    @Test
    public void offlineOnlyACachedImageOpens() {
        ViewGroup tiles = openTiles();
        // Going offline only after the images loaded leaves their copies in the cache.
        goOffline();
        tap(tiles, 0);
        Intent preview = nextStartedActivity();
        assertEquals(0, preview.getIntExtra("image_index", -1));
        // The preview is given the copies the tiles cached, which it can show offline
        assertEquals(Arrays.asList("businesses/1/attachments/201/medium", "businesses/1/attachments/202/medium"),
                preview.getStringArrayListExtra("image_end_points"));

        // With the cache emptied, the same offline tap must start nothing and show the
        // not-connected message instead.
        ImageManager.getInstance().clearAllImageCache();
        tap(tiles, 0);
        assertNull(nextStartedActivity());
        assertEquals("Not connected / Can only view image when connected to the internet", latestDialog());
    }
}
