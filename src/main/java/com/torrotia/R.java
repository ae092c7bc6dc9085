package com.torrotia;

public final class R {
    public static final class styleable {
        public static final int[] ActionBar = {
                0x7f010023, 0x7f010024, 0x7f010025
        };
        public static final int ActionBar_backText = 1;
        public static final int ActionBar_showBack = 0;
        public static final int ActionBar_showOverflow = 2;
        public static final int[] ActionBarItem = {
                0x7f010020, 0x7f010021, 0x7f010022
        };
        public static final int ActionBarItem_icon = 2;
        public static final int ActionBarItem_showSplat = 0;
        public static final int ActionBarItem_text = 1;
        public static final int[] DateTimePickerView = {
                0x7f01000e, 0x7f01000f
        };
        public static final int DateTimePickerView_dateLabel = 0;
        public static final int DateTimePickerView_type = 1;
        public static final int[] FooterActionBar = {
                0x7f010000
        };
        public static final int FooterActionBar_hasOverflowAction = 0;
        public static final int[] ListHeaderView = {
                0x7f010001, 0x7f010002, 0x7f010003
        };
        public static final int ListHeaderView_count = 1;
        public static final int ListHeaderView_label = 0;
        public static final int ListHeaderView_showCount = 2;
        public static final int[] MpcAvatarView = {
                0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008
        };
        public static final int MpcAvatarView_drawableLeftBottom = 1;
        public static final int MpcAvatarView_drawableLeftTop = 0;
        public static final int MpcAvatarView_drawableRightBottom = 3;
        public static final int MpcAvatarView_drawableRightTop = 2;
        public static final int MpcAvatarView_textSize = 4;
        public static final int[] SearchEditText = {
                0x7f010010, 0x7f010011
        };
        public static final int SearchEditText_cancelText = 1;
        public static final int SearchEditText_hint = 0;
        public static final int[] SegmentedControl = {
                0x7f010009, 0x7f01000a
        };
        public static final int SegmentedControl_leftOption = 0;
        public static final int SegmentedControl_rightOption = 1;
        public static final int[] SlidingMenu = {
                0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a,
                0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f
        };
        public static final int SlidingMenu_behindOffset = 3;
        public static final int SlidingMenu_behindScrollScale = 5;
        public static final int SlidingMenu_behindWidth = 4;
        public static final int SlidingMenu_fadeDegree = 11;
        public static final int SlidingMenu_fadeEnabled = 10;
        public static final int SlidingMenu_mode = 0;
        public static final int SlidingMenu_selectorDrawable = 13;
        public static final int SlidingMenu_selectorEnabled = 12;
        public static final int SlidingMenu_shadowDrawable = 8;
        public static final int SlidingMenu_shadowWidth = 9;
        public static final int SlidingMenu_touchModeAbove = 6;
        public static final int SlidingMenu_touchModeBehind = 7;
        public static final int SlidingMenu_viewAbove = 1;
        public static final int SlidingMenu_viewBehind = 2;
        public static final int[] ThreeButtonSegmentControl = {
                0x7f01000b, 0x7f01000c, 0x7f01000d
        };
        public static final int ThreeButtonSegmentControl_segmentLeftOption = 0;
        public static final int ThreeButtonSegmentControl_segmentMiddleOption = 1;
        public static final int ThreeButtonSegmentControl_segmentRightOption = 2;
    }
}
