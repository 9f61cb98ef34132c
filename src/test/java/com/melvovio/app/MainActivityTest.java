/*
 * Drives the launcher under Robolectric through the start screen, the source dialog, and the
 * camera and gallery flows, from permission request to the saved and displayed picture. Activity
 * results are fed back through Robolectric, and permission results by calling the activity's
 * handler directly, so both pass through its forwarding to the picker fragment. The helpers at the
 * end click through the dialog, read the recorded permission request, find the single saved file,
 * and check that it is a 40-pixel-wide JPEG shown at 40 by 30.
 */
package com.melvovio.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import app.tabs.IconTextTabView;
import com.melvovio.shellapptoberenamed5982.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowActivity shadowActivity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume with no saved state, so the
        // picker fragment is added and its view exists before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
    }

    @Test
    public void startShowsTabsAndThePicker() {
        ViewGroup tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getChildCount());
        assertEquals("Photos", ((IconTextTabView) tabs.getChildAt(0)).getTextView().getText().toString());
        // Only the second tab is built with the badge flag, so only its badge is visible.
        assertEquals(View.GONE, tabs.getChildAt(0).findViewById(R.id.badge).getVisibility());
        assertEquals(View.VISIBLE, tabs.getChildAt(1).findViewById(R.id.badge).getVisibility());
        assertEquals("Choose picture", ((Button) activity.findViewById(R.id.chooseButton)).getText().toString());
        assertNull(shownPicture());
    }

    @Test
    public void chooseButtonOffersCameraAndGallery() {
        activity.findViewById(R.id.chooseButton).performClick();

        // The camera comes first and the gallery second; choose(0) and choose(1) below rely on
        // this order.
        assertArrayEquals(new CharSequence[] {"Take picture", "Open gallery"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void takePictureAsksForTheCameraThenSavesAndShowsThePicture() throws Exception {
        choose(0);
        assertPermissionRequested(CAMERA);
        // Permission results are not delivered on their own here, so the handler is called with
        // code 121; a denial must start nothing.
        activity.onRequestPermissionsResult(121, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowActivity.getNextStartedActivity());

        // The permission is also granted in the shadow application, so the app's permission state
        // matches the granted result that follows.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(121, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        IntentForResult camera = shadowActivity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(283, camera.requestCode);
        // The camera is told to write to a content URI from the app's file provider, not to a
        // plain file path.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.melvovio.shellapptoberenamed5982.fileprovider", output.getAuthority());
        byte[] captured = jpeg();
        // Writes a JPEG to the output URI, as the camera app would.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(captured);
        }
        // The URI's last segment names the file in the app's external Pictures directory, so the
        // test can check it on disk.
        File picture = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        assertTrue(picture.getName().matches("tmp_\\d+\\.jpg"));

        // A cancelled result leaves the written bytes untouched and shows nothing.
        shadowActivity.receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(captured.length, picture.length());
        assertNull(shownPicture());

        shadowActivity.receiveResult(camera.intent, Activity.RESULT_OK, null);
        // On success the file is rewritten, so its length no longer equals the captured bytes, yet
        // it stays a 40-pixel-wide JPEG and is shown.
        assertTrue(picture.length() != captured.length);
        assertSavedAndShown(picture);
    }

    @Test
    public void openGalleryAsksForStorageThenSavesAndShowsThePickedImage() {
        choose(1);
        assertPermissionRequested(READ_EXTERNAL_STORAGE);
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(122, new String[] {READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        IntentForResult gallery = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        assertEquals(282, gallery.requestCode);

        // An OK result whose intent carries no data URI shows nothing.
        shadowActivity.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        assertNull(shownPicture());

        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // Registering the stream lets the content resolver open the picked URI and return the JPEG
        // bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadowActivity.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The app keeps a persisted permission on the picked document.
        assertEquals(picked, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertSavedAndShown(onlyPicture());
    }

    @Test
    public void googlePhotosPickIsCopiedIntoMediaStoreAndShown() {
        // With storage already granted, choosing the gallery opens the document picker at once,
        // with no permission request in between.
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        choose(1);
        IntentForResult gallery = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());

        Uri picked = Uri.parse("content://com.google.android.apps.photos.content/0/1");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadowActivity.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // A pick from this provider is also inserted into the shared image collection, which is
        // seen as the first insert the resolver recorded.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        assertSavedAndShown(onlyPicture());
    }

    /**
     * Opens the source dialog and clicks the option at the given index: 0 for the camera, 1 for
     * the gallery.
     */
    private void choose(int item) {
        activity.findViewById(R.id.chooseButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private void assertPermissionRequested(String permission) {
        // Robolectric records a permission request as a started activity whose extras hold the
        // requested names; exactly one name is expected.
        Intent request = shadowActivity.getNextStartedActivity();
        assertArrayEquals(new String[] {permission},
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    }

    private File onlyPicture() {
        File[] pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // A second copy or a leftover file in the directory fails this check.
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().matches("tmp_\\d+\\.jpg"));
        return pictures[0];
    }

    private void assertSavedAndShown(File picture) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reading only the bounds gives the MIME type and width without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(40, options.outWidth);
        Bitmap shown = shownPicture();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }

    private Bitmap shownPicture() {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.picture)).getDrawable();
        // Null means the image view holds no bitmap drawable, which is how the tests see that
        // nothing is shown.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static byte[] jpeg() {
        // A solid red 40 by 30 bitmap at quality 100 gives a valid JPEG with the dimensions the
        // checks above expect.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
