/*
 * Robolectric tests for the user's own profile, reached from the main screen's "me" bar: the
 * barcode screen, name and personal message, a custom status, and an avatar made from a gallery
 * picture. Sub-screens are opened through Screens.tapFooterAction with an action index, and each
 * result is checked in the store returned by Alaska.getBbmdsModel(). The avatar test runs in
 * native graphics mode so that real JPEG and bitmap data pass through the crop screen and the
 * result parcel.
 */
package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torrotia.bbmds.Status;
import com.lanraria.CropImage;
import com.torrotia.ui.activities.AvatarViewerActivity;
import com.torrotia.ui.activities.ChangeStatusActivity;
import com.torrotia.ui.activities.ProfileIconSourceActivity;
import com.torrotia.ui.activities.ShowBarCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** My profile, from the main screen's "me" bar. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    @Test
    public void myBarcodeShowsMyPinAndEncodesIt() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        Activity profile = app.tap(R.id.me_full_profile);
        // Footer action 0 of the profile's action bar opens the barcode screen.
        Screens.tapFooterAction(app, profile.findViewById(R.id.own_profile_action_bar), 0);
        Activity barcode = app.current();
        assertEquals(ShowBarCodeActivity.class, barcode.getClass());

        String pin = Alaska.getBbmdsModel().getMyPin();
        assertEquals(pin, ((TextView) barcode.findViewById(R.id.pin)).getText().toString());
        // The scan button belongs to the capture mode only
        assertFalse(barcode.findViewById(R.id.showbarcode_capture).isShown());
        Bitmap qr = ((BitmapDrawable) ((ImageView) barcode.findViewById(R.id.qrCodeImage)).getDrawable()).getBitmap();
        // The pixels are copied row by row with a stride of the bitmap's width, which is the
        // layout RGBLuminanceSource reads.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The decoded text must be the literal prefix, the PIN, eight upper-case hex digits and
        // the PIN again; for PIN 2A11CE00 the decoded text would have the form prefix + "2A11CE00"
        // + eight hex digits + "2A11CE00". The text itself is the failure message.
        assertTrue(text, text.matches("bbm:" + pin + "[0-9A-F]{8}" + pin));
    }

    @Test
    public void myNameAndPersonalMessageReachTheStore() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        Activity profile = app.tap(R.id.me_full_profile);
        EditText name = (EditText) profile.findViewById(R.id.own_profile_actionbar_name);
        EditText mood = (EditText) profile.findViewById(R.id.profile_mood);
        // The name field is focused first so that the later focus change to the message field has
        // something to save.
        name.requestFocus();
        name.setText("Ada");
        // Moving on to the message saves the name; Done on the keyboard saves the message
        mood.requestFocus();
        mood.setText("Out walking");
        mood.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // settle lets the saves reach the store before the asserts read it.
        app.settle();

        assertEquals("Ada", Alaska.getBbmdsModel().getMyUser().displayName);
        assertEquals("Out walking", Alaska.getBbmdsModel().getMyUser().personalMessage);
    }

    @Test
    public void aNewCustomStatusIsStoredOnce() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        Activity profile = app.tap(R.id.me_full_profile);
        Spinner status = (Spinner) profile.findViewById(R.id.profile_status_spinner);
        // The list's last row leads to the custom statuses
        status.setSelection(status.getCount() - 1);
        // Picking that row opens the custom-status screen, which settle returns.
        Activity change = app.settle();
        assertEquals(ChangeStatusActivity.class, change.getClass());

        Screens.tapFooterAction(app, change.findViewById(R.id.actionbar_footer), 0);
        EditText edit = (EditText) change.findViewById(R.id.edit_new_status);
        edit.setText("At the gym");
        // Enter is sent as a down and an up event to submit the new status.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        app.settle();

        int stored = 0;
        for (Status s : Alaska.getBbmdsModel().getStatusList().get()) {
            stored += s.status.equals("At the gym") ? 1 : 0;
        }
        // The count must be exactly one, so a status submitted this way is not stored twice.
        assertEquals(1, stored);
    }

    /** Real bitmaps, as on a device: the cropped picture travels back in the result as a parcel. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGalleryPictureCroppedAndSavedBecomesMyAvatar() throws Exception {
        StartApp app = new StartApp();
        app.launchToMainScreen();
        app.tap(R.id.me_full_profile);
        Activity viewer = app.tap(R.id.own_profile_actionbar_icon);
        // Footer action 0 of the avatar viewer opens the list of picture sources.
        Screens.tapFooterAction(app, viewer.findViewById(R.id.footer_action_bar), 0);
        Activity source = app.current();
        assertEquals(ProfileIconSourceActivity.class, source.getClass());

        // The gallery is another app: it answers the pick with a picture of its own
        ListView sources = (ListView) source.findViewById(R.id.lv_profileicon_source_list);
        // Source row 0 starts the pick from the gallery; no row view is passed.
        sources.performItemClick(null, 0, 0);
        app.settle();
        File picture = new File(source.getCacheDir(), "beach.jpg");
        // A 640 by 480 solid blue picture is saved as JPEG in the cache directory and stands for
        // the gallery's answer.
        Bitmap taken = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        taken.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(picture);
        taken.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Robolectric matches this intent against the one the source screen started for a result,
        // so its action, uri and type must be the same.
        shadowOf(source).receiveResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Activity crop = app.settle();
        assertEquals(CropImage.class, crop.getClass());
        // Saving the crop returns to the avatar viewer and gives the user a non-empty avatar hash.
        app.tap(R.id.button_crop_save);

        assertEquals(AvatarViewerActivity.class, app.current().getClass());
        assertFalse(Alaska.getBbmdsModel().getMyUser().avatarHash.isEmpty());
        // The viewer shows the cropped square the core now serves as my avatar
        Bitmap shown = ((BitmapDrawable) ((ImageView) app.current().findViewById(R.id.avatar)).getDrawable()).getBitmap();
        // The viewer shows a square of 320 by 320, although the source picture was 640 by 480.
        assertEquals(320, shown.getWidth());
        assertEquals(320, shown.getHeight());
    }
}
