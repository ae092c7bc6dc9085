/*
 * Turns emoticon, flag and extra codes found in text into inline image spans. A lazily created
 * singleton, holding the application context, parses three raw JSON resources at construction. It
 * registers every string under each entry's "texts" in an InlineImageSet, tagged with that entry's
 * array index and type. insertInlineImages scans text for matches and resolves each one to a
 * downsampled BitmapDrawable taken from the matching resource array, through a weak-value cache
 * keyed by type, index and scale. It then spans the match with a MutableImageSpan. Emoticon codes
 * containing ":" or "," are also mapped to an alternative code from the same entry for
 * replaceInvalidCodes.
 */
package com.torrotia.util.inlineimage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.DynamicDrawableSpan;

import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.ui.MutableImageSpan;
import com.torrotia.util.ImageResizer;
import com.torrotia.util.Util;
import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONException;

public final class InlineImageUtil {

    private static InlineImageUtil mInstance = null;
    private static final String TAG = InlineImageUtil.class.getName();

    public static final class Emoticon {

        private Emoticon(final Drawable drawable, final String emoticonStr) {
            this.drawable = drawable;
            this.emoticonStr = emoticonStr;
        }

        public final Drawable drawable;

        public final String emoticonStr;
    }

    public enum InlineImageType {
        EMOTICONS, FLAGS, EXTRAS
    }

    /**
     * Cache key for a decoded drawable; the same index and type decoded at another scale is a
     * separate entry.
     */
    static final class InlineImageKey {
        public final InlineImageType mType;
        public final int mIndex;
        public final float mScale;

        public InlineImageKey(final InlineImageType type, final int index, final float scale) {
            mType = type;
            mIndex = index;
            mScale = scale;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mIndex;
            result = prime * result + Float.floatToIntBits(mScale);
            result = prime * result + (mType == null ? 0 : mType.hashCode());
            return result;
        }

        /**
         * Scale is compared through floatToIntBits, so 0.0f and -0.0f are different keys while two
         * NaN scales are equal, matching hashCode.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final InlineImageKey other = (InlineImageKey) obj;
            if (mIndex != other.mIndex) {
                return false;
            }
            if (Float.floatToIntBits(mScale) != Float.floatToIntBits(other.mScale)) {
                return false;
            }
            if (mType != other.mType) {
                return false;
            }

            return true;
        }
    }

    private final InlineImageSet mInlineImageSet;
    private final Context mContext;
    /**
     * Values are held weakly, so an entry can disappear once nothing else references its drawable;
     * getDrawableFromCache then decodes it again.
     */
    private final ConcurrentMap<InlineImageKey, BitmapDrawable> mInlineImageCache;

    // Emoticon codes containing characters not allowed in display names, mapped to an equivalent code without them
    private final Map<String, String> mInvalidCodes = new HashMap<String, String>();
    private final String[] mDisplayNameInvalidChars = new String[]{":", ","};

    /**
     * resId is an index into the typed array, not a resource id. The cast binds to scale before
     * the multiply, so scale 20.7 requests a 40 by 20 target.
     */
    private BitmapDrawable getDownSampledIcon(int resId, TypedArray resources, final float scale) {
        int idx = resources.getResourceId(resId, -1);
        return bitmapDecodeForInline(idx, new Point((int) scale * 2, (int) scale));
    }

    /**
     * Two passes: the first decode only fills outWidth and outHeight, which
     * ImageResizer.calculateInSampleSize turns into a sample size for the real decode.
     */
    public BitmapDrawable bitmapDecodeForInline(int resouceId, Point decodeToSize) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mContext.getResources(), resouceId, options);

        // Calculate inSampleSize
        options.inSampleSize = ImageResizer.calculateInSampleSize(new Point(options.outWidth, options.outHeight), decodeToSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferQualityOverSpeed = false;
        options.inMutable = true;

        return new BitmapDrawable(BitmapFactory.decodeResource(mContext.getResources(), resouceId, options));
    }

    private InlineImageUtil(final Context context) {
        // mContext must be set before createSet runs, because the set is built by reading
        // resources through it.
        mContext = context;
        mInlineImageCache = new MapMaker().weakValues().makeMap();
        mInlineImageSet = createSet();
    }

    public static InlineImageUtil getInstance(final Context context) {
        if (mInstance == null) {
            // Storing the application context keeps the long-lived singleton from referencing the
            // caller's activity or other short-lived context.
            mInstance = new InlineImageUtil(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Runs a full scan and reports whether it found at least one match; null text gives false.
     */
    public boolean insertInlineImagesRequired(CharSequence text) {
        if (text != null)
        {
            return mInlineImageSet.findMatches(text).size() > 0;
        }

        return false;
    }

    /**
     * Inserts all inline(emoticons, flags, etc) codes from text
     */
    public Spannable insertInlineImages(final CharSequence text, final float scale) {
        final Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        int totalSpannableLength = 0;
        // Matches never overlap, because findMatches resumes each search at the previous match's
        // end.
        final List<StringMatcher.StringSetMatch<InlineImageSet.KeyEntry>> result = mInlineImageSet.findMatches(text);
        for (final StringMatcher.StringSetMatch<InlineImageSet.KeyEntry> match : result) {
            final Drawable drawable = getDrawableFromCache(match.match.key, scale, match.match.type);
            final MutableImageSpan span = new MutableImageSpan(drawable, scale);
            spannable.setSpan(span, match.start, match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Summing match lengths detects full coverage. For example, with two adjacent
            // two-character codes and nothing else, the total is 4, equal to the text length.
            totalSpannableLength = totalSpannableLength + (match.end - match.start);
        }

        // When the text consists only of inline images, align them to the bottom
        if(totalSpannableLength == text.length())
        {
            final MutableImageSpan[] spans = spannable.getSpans(0, text.length() - 1, MutableImageSpan.class);
            for (MutableImageSpan mutableImageSpan : spans) {
                mutableImageSpan.setVerticalAlignment(DynamicDrawableSpan.ALIGN_BOTTOM);
            }
        }
        return spannable;
    }

    /**
     * get emoticons from the emoticon resource arrays.
     * 
     * @return a list of {@link Emoticon}s
     */
    public List<Emoticon> getEmoticons() {
        // 73 is only the list's starting capacity and does not limit how many emoticons are
        // returned.
        List<Emoticon> result = new ArrayList<Emoticon>(73);
        final TypedArray emoticons = mContext.getResources().obtainTypedArray(R.array.valid_emoticons);
        final TypedArray emoticon_keys = mContext.getResources().obtainTypedArray(R.array.valid_emoticons_keys);
        for (int i = 0; i < emoticons.length(); i++) {
            // A failing item is logged and skipped, so the result can be shorter than the arrays;
            // the check below logs that case.
            try {
                Emoticon emo = new Emoticon(emoticons.getDrawable(i), emoticon_keys.getString(i));
                result.add(emo);
            } catch (Exception e) {
                Ln.e(e);
            }
        }
        if (emoticons.length() != result.size() || emoticon_keys.length() != result.size()) {
            Ln.d(TAG + "emoticon drawables length %d, keys length %d, result list length %d", emoticons.length(), emoticon_keys.length(), result.size());
        }
        emoticons.recycle();
        emoticon_keys.recycle();
        return result;
    }

    private InlineImageSet createSet() {
        // 719 becomes the initial size of the matcher's root SparseArray. Emoticons, flags and
        // extras are added in that order, and adding an existing text overwrites its data, so a
        // later type wins for a duplicated code.
        InlineImageSet inlineImageSet = new InlineImageSet(719);
        addEmoticonsToSet(inlineImageSet);
        addFlagsToSet(inlineImageSet);
        addExtrasToSet(inlineImageSet);
        return inlineImageSet;
    }

    /**
     * Each JSON entry's index i becomes the key that getDrawable uses to index valid_extras, so
     * the JSON order must match that array's order. Any exception is logged and stops loading the
     * remaining extras only.
     */
    private void addExtrasToSet(final InlineImageSet inlineImageSet) {
        try {
            final String jsonStr = Util.openRawResourceToString(mContext, R.raw.extrasdto);
            final JSONArray json = new JSONArray(jsonStr);
            for (int i = 0; i < json.length(); i++) {
                final JSONArray texts = json.getJSONObject(i).getJSONArray("texts");
                for (int j = 0; j < texts.length(); j++) {
                    inlineImageSet.add(texts.optString(j), new InlineImageSet.KeyEntry(i, InlineImageType.EXTRAS));
                }
                if (texts.length() == 0) {
                    Ln.d(TAG + "'texts' at index %d has 0 length", i);
                }
            }
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    /**
     * Same as the extras loader, keyed by JSON index into valid_flags; a failure stops loading
     * only the remaining flags.
     */
    private void addFlagsToSet(final InlineImageSet inlineImageSet) {
        try {
            final String jsonStr = Util.openRawResourceToString(mContext, R.raw.flagsdto);
            final JSONArray json = new JSONArray(jsonStr);
            for (int i = 0; i < json.length(); i++) {
                final JSONArray texts = json.getJSONObject(i).getJSONArray("texts");
                for (int j = 0; j < texts.length(); j++) {
                    inlineImageSet.add(texts.optString(j), new InlineImageSet.KeyEntry(i, InlineImageType.FLAGS));
                }
                if (texts.length() == 0) {
                    Ln.d(TAG + "'texts' at index %d has 0 length", i);
                }
            }
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    /**
     * Same pattern against valid_emoticons, and it also records the display-name replacements for
     * each entry.
     */
    private void addEmoticonsToSet(final InlineImageSet inlineImageSet) {
        try {
            final String jsonStr = Util.openRawResourceToString(mContext, R.raw.emoticonsdto);
            final JSONArray json = new JSONArray(jsonStr);
            for (int i = 0; i < json.length(); i++) {
                final JSONArray texts = json.getJSONObject(i).getJSONArray("texts");
                for (int j = 0; j < texts.length(); j++) {
                    inlineImageSet.add(texts.optString(j), new InlineImageSet.KeyEntry(i, InlineImageType.EMOTICONS));
                }
                // Called per entry so replacements are only chosen among codes for the same image.
                creatInvalidCodesMap(texts);
                if (texts.length() == 0) {
                    Ln.d(TAG + "'texts' at index %d has 0 length", i);
                }
            }
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    /**
     * Decodes on a cache miss and stores the result. Two callers missing at the same time may both
     * decode, and the later put replaces the earlier value.
     */
    private Drawable getDrawableFromCache(final int key, final float scale, final InlineImageType type) {
        final InlineImageKey inlineImageKey = new InlineImageKey(type, key, scale);
        BitmapDrawable resultDrawable = mInlineImageCache.get(inlineImageKey);
        if (resultDrawable == null) {
            resultDrawable = getDrawable(key, scale, type);
            mInlineImageCache.put(inlineImageKey, resultDrawable);
        }
        return resultDrawable;
    }

    /**
     * Chooses the typed array by type and recycles it once the drawable is decoded, since only the
     * decoded bitmap is kept.
     */
    private BitmapDrawable getDrawable(final int key, final float scale, final InlineImageType type) {
        BitmapDrawable resultDrawable = null;
        switch (type) {
            case EMOTICONS:
                final TypedArray emoticons = mContext.getResources().obtainTypedArray(R.array.valid_emoticons);
                resultDrawable = getDownSampledIcon(key, emoticons, scale);
                emoticons.recycle();
                break;
            case FLAGS:
                final TypedArray flags = mContext.getResources().obtainTypedArray(R.array.valid_flags);
                resultDrawable = getDownSampledIcon(key, flags, scale);
                flags.recycle();
                break;
            case EXTRAS:
                final TypedArray extras = mContext.getResources().obtainTypedArray(R.array.valid_extras);
                resultDrawable = getDownSampledIcon(key, extras, scale);
                extras.recycle();
                break;
            default:
                Ln.w(TAG + " No Drawable for InlineImageType " + type.toString());
                break;
        }
        return resultDrawable;
    }

    /**
     * Each stored invalid code found in str is replaced everywhere by its equivalent. Codes whose
     * equivalent is empty, meaning the entry had no alternative, are left as they are.
     */
    public String replaceInvalidCodes(String str) {
        Iterator it = mInvalidCodes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            if (str.contains((String) pairs.getKey()))
                if (!"".equals(pairs.getValue().toString()))
                    str = str.replace(pairs.getKey().toString(), pairs.getValue().toString());
        }
        return str;
    }

    /**
     * Returns the first text in the entry that lacks invalidChar, or an empty string when every
     * text contains it. Only the one character is checked, so the result can still contain another
     * character from mDisplayNameInvalidChars.
     */
    private String getEquivalentCode(String invalidChar, JSONArray texts) throws JSONException {
        String res = "";
        for (int i = 0; i < texts.length(); i++) {
            if (!texts.get(i).toString().contains(invalidChar)) {
                res = texts.get(i).toString();
                break;
            }
        }
        return res;
    }

    /**
     * Characters are checked in array order, ":" then ",". A text containing both is put twice,
     * and the replacement chosen for "," overwrites the one chosen for ":".
     */
    private void creatInvalidCodesMap(JSONArray texts) throws JSONException {
        for (int i = 0; i < texts.length(); i++) {
            String str = texts.get(i).toString();
            for (String invalidChar : mDisplayNameInvalidChars) {
                if (str.contains(invalidChar))
                    mInvalidCodes.put(str, getEquivalentCode(invalidChar, texts));
            }
        }
    }
}
