/*
 * Shows a user's PIN as text and as a QR code, or, when opened from the scanner, the signed-in
 * user's own code with a button back to scanning. onCreate settles which PIN to show, from the
 * intent or the saved state with fallbacks, and lays out the screen for one of the two modes. Each
 * onPostResume builds a fresh session string from the PIN and a new random 8-character hex value,
 * draws it as a QR code and reports it as displayed. onPause reports the same random value as
 * closed, and the footer's copy action puts the PIN on the clipboard.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.groups.GroupsModel;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.torrotia.util.Util;
import com.lanraria.WatchedActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Show your pin
 *
 */
public class ShowBarCodeActivity extends WatchedActivity {
    /**
     * A single SecureRandom serves every call to create8charsHash.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final BbmdsModel mModel;

    private User mUser;
    private String mUserUri;
    private String mUserPin;
    /**
     * True when launched from the scanner; then the signed-in user's PIN is shown and no user URI
     * is needed. Saved across recreation in onSaveInstanceState.
     */
    private boolean mFromCapture;
    /**
     * Random hex value made by the latest constructQRCode, sent with both the Visible and the
     * Closed screen state so the two reports share one identifier.
     */
    private String mUserPinHash;
    /**
     * Full string encoded into the QR code, also sent to the groups model when the code is
     * displayed.
     */
    private String mUserSessionHash;

    private HeaderButtonActionBar mHeaderActionBar;
    private FooterActionBar mFooterActionBar;
    private ImageView mQrImage;
    private TextView mPin;
    private TextView mPinLabel;
    private TextView mInfos;
    private Button mCaptureSwitchButton;
    private ImageView mDropShadow;

    public ShowBarCodeActivity() {
        this.mModel = Alaska.getBbmdsModel();
        addLifeCycleListener(new SheetActivityLifeCycleListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showbarcode);
        Ln.lc("onCreate", ShowBarCodeActivity.class);

        mHeaderActionBar = new HeaderButtonActionBar(
                this,
                getString(R.string.show_in_ab_title),
                getString(R.string.cancel_doneimage_ab_button));

        mHeaderActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowBarCodeActivity.this.finish();
            }
            });

        ActionBar ab = getActionBar();
        // Setup the action bar
        ab.setCustomView(mHeaderActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // An explicit intent extra wins; the saved bundle is only consulted when the intent
        // carries no from_capture flag, so a recreated activity keeps its mode.
        if (getIntent().hasExtra("from_capture")) {
                mFromCapture = getIntent().getBooleanExtra("from_capture", false);
        } else if (savedInstanceState != null) {
            mFromCapture = savedInstanceState.getBoolean("from_capture", false);
        }

        if(!mFromCapture){
            mUserUri = getIntent().getStringExtra("user_uri");

            // A missing or empty intent value falls back to the saved URI, which
            // onSaveInstanceState writes under the same key.
            if ((mUserUri == null || mUserUri.isEmpty())
                    && savedInstanceState != null && !savedInstanceState.isEmpty()) {
                mUserUri = savedInstanceState.getString("user_uri");
            }
            // When checkStateOrFinish returns true, onCreate stops here, before any view is looked
            // up or any PIN is set.
            if (Util.checkStateOrFinish(this, mUserUri != null && !mUserUri.isEmpty(), "User uri can not be null or blank")) {
                return;
            }
            mUser = mModel.getUser(mUserUri);
            mUserPin = BbmdsUtil.getUserPin(mUser);
        }else{
            mUserPin = mModel.getMyPin();
        }

        mCaptureSwitchButton = (Button) findViewById(R.id.showbarcode_capture);

        mInfos = (TextView) findViewById(R.id.infos);

        mFooterActionBar = (FooterActionBar) findViewById(R.id.footer_actionbar);
        // The index 0 given here is the id that onAction receives for the copy action.
        mFooterActionBar.addAction(
                new ActionBarItem(
                        this,
                        R.drawable.ic_white_copy_pin,
                        R.string.copy_pin),
                0);
        mFooterActionBar.setBackActionAndOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        mDropShadow = (ImageView) findViewById(R.id.drop_shadow);

        mQrImage = (ImageView) findViewById(R.id.qrCodeImage);

        mPin = (TextView) findViewById(R.id.pin);
        mPinLabel = (TextView) findViewById(R.id.pin_label);

        // Is the pin still empty ? 
        if(mUserPin.isEmpty() && mUser != null && mUser.uri != null 
        		&& mUser.uri.equals(mModel.getMyUri())) {
        	mUserPin = mModel.getMyPin(); 
        }

        if(mUserPin.isEmpty() && mUser != null && !mUser.pins.isEmpty()) {
        	mUserPin = BbmdsUtil.getUserPin(mUser);
        } 

        if (mUserPin.isEmpty()) {
        	Ln.e(new IllegalStateException("mUserPin is empty"));
        }

        // Upper-cased with Locale.US so the shown PIN does not depend on the device language.
        mPin.setText(mUserPin.toUpperCase(Locale.US));
        
        // Scanner mode changes the title and cancel label and hides the PIN text, its label, the
        // footer and its shadow. In their place it shows an info line and a button that reopens
        // the scanner.
        if(mFromCapture){
        	
        	mHeaderActionBar.setTitle(getString(R.string.scan));
            mHeaderActionBar.setNegativeButtonLabel(getString(com.google.zxing.client.android.R.string.cancel_narrowbutton));
        	mFooterActionBar.setVisibility(View.GONE);
        	mDropShadow.setVisibility(View.GONE);
        	mPin.setVisibility(View.GONE);
        	mPinLabel.setVisibility(View.GONE);
        	
        mInfos.setVisibility(View.VISIBLE);
        	mCaptureSwitchButton.setVisibility(View.VISIBLE);
        	mCaptureSwitchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Launches the scanner in QR-only mode, then closes this screen.
					Intent newIntent = new Intent(
							ShowBarCodeActivity.this,
							CaptureActivity.class);
					newIntent.setAction("com.google.zxing.client.android.SCAN");
		        	newIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		        	startActivityForResult(newIntent, 0);
					ShowBarCodeActivity.this.finish();
				}
        	});
        }


    }

    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {

        @Override
        public void onOverflowAction() {}

        @Override
        public void onBackAction() {}

        @Override
        public void onAction(int id) {
            // Only id 0, the copy action added in onCreate, does anything; other ids fall through
            // to the default.
            switch (id) {
            // Copy Pin
            case 0:

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("bbmUserPin", mUserPin));
                Util.showDefaultToast(ShowBarCodeActivity.this, getString(R.string.copied_to_clipboard));
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Ln.lc("onSaveInstanceState", ShowBarCodeActivity.class);
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate when the activity is recreated.
        outState.putString("user_uri", mUserUri);
        outState.putBoolean("from_capture", mFromCapture);

    }

    @Override
    protected void onPause() {
        Ln.lc("onPause", ShowBarCodeActivity.class);
        Alaska.getGroupsModel().send(GroupsModel.Msg.groupPersonalQRCodeDisplayed(false));
   		// Uses the random value from the most recent constructQRCode, matching the Visible report
   		// sent then.
   		this.mModel.send(BbmdsModel.Msg.barcodeScreenState(mUserPinHash, "Closed"));
        super.onPause();
    }

    @Override
    protected void onPostResume(){
        Ln.lc("onPostResume", ShowBarCodeActivity.class);
        // Runs before the groups send because constructQRCode is where mUserSessionHash is set;
        // each resume therefore shows a new code.
        constructQRCode();
        Alaska.getGroupsModel().send(GroupsModel.Msg.groupPersonalQRCodeDisplayed(true).qrcode(mUserSessionHash));
        super.onPostResume();
    }

    private void constructQRCode() {

        mUserPinHash = create8charsHash();
        // The session string is "bbm:", the PIN, the random value, then the PIN again; with PIN P
        // and random value 1A2B3C4D it is "bbm:P1A2B3C4DP".
        mUserSessionHash = "bbm:"
                                + mUserPin
                                + mUserPinHash
                                + mUserPin;



        try {
            QRCodeWriter writer = new QRCodeWriter();//com.google.zxing.qrcode.QRCodeWriter
            // Requests a 200 by 200 matrix; the loop below reads the actual size back from the
            // matrix rather than assuming it.
            BitMatrix bitMatrix = writer.encode(mUserSessionHash, BarcodeFormat.QR_CODE, 200, 200);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    // Row-major index: pixel (x, y) sits at y * width + x. Set modules become
                    // opaque black, unset ones opaque white.
                    pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            mQrImage.setImageBitmap(bitmap);
            // Sent only after the bitmap is shown; if encoding throws, the exception is logged and
            // no Visible state is reported.
            this.mModel.send(BbmdsModel.Msg.barcodeScreenState(mUserPinHash, "Visible"));
        } catch (WriterException e) {
            Ln.e(e);
        }
    }

    /**
     * Concatenates four random values, each turned into hex. Each value is 16 + nextInt(240), so
     * 16 to 255, which always gives exactly two hex digits: 16 gives "10", 255 gives "FF". The
     * result is therefore always 8 upper-case hex characters.
     */
    private static String create8charsHash() {

        String tempHash = "";
        int testRand = 0;
        String temp8hex = "";

        for (int i = 0; i < 4; i++) {
            testRand = 16 + RANDOM.nextInt(240);
            temp8hex = decimal2hex(testRand);
            tempHash = tempHash + temp8hex;
        }
        return tempHash;
    }

    /**
     * Converts a non-negative int to upper-case hex by taking the lowest digit with d % 16,
     * prepending it, then dividing by 16 until d reaches 0. For 171: 171 % 16 is 11, giving "B",
     * then 10 gives "A", so the result is "AB". Zero is special-cased to "0" because the loop
     * would not run.
     */
    private static String decimal2hex(int d) {
        String digits = "0123456789ABCDEF";
        if (d == 0)
            return "0";
        String hex = "";
        while (d > 0) {
            int digit = d % 16;
            hex = digits.charAt(digit) + hex;
            d = d / 16;
        }
        return hex;
    }
}
