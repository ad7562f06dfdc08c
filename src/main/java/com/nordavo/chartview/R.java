package com.nordavo.chartview;

public final class R {
    public static final class attr {
        public static final int gridLineColor = 2130771990;
        public static final int gridLineWidth = 2130771991;
        public static final int gridLinesHorizontal = 2130771992;
        public static final int gridLinesVertical = 2130771993;
        public static final int leftLabelWidth = 2130771994;
        public static final int rightLabelWidth = 2130771996;
        public static final int textStyle = 2130771989;
        public static final int topLabelHeight = 2130771995;
        public static final int bottomLabelHeight = 2130771997;
    }

    public static final class id {
        public static final int black = 2131165203;
        public static final int bold = 2131165201;
        public static final int condensed = 2131165204;
        public static final int italic = 2131165202;
        public static final int light = 2131165205;
        public static final int medium = 2131165206;
        public static final int normal = 2131165200;
        public static final int thin = 2131165207;
    }

    public static final class string {
        public static final int release_signature = 2131296282;
    }

    public static final class styleable {
        public static final int[] ChartView = { 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996, 2130771997 };
        public static final int ChartView_gridLineColor = 0x00000000;
        public static final int ChartView_gridLineWidth = 0x00000001;
        public static final int ChartView_gridLinesHorizontal = 0x00000002;
        public static final int ChartView_gridLinesVertical = 0x00000003;
        public static final int ChartView_leftLabelWidth = 0x00000004;
        public static final int ChartView_topLabelHeight = 0x00000005;
        public static final int ChartView_rightLabelWidth = 0x00000006;
        public static final int ChartView_bottomLabelHeight = 0x00000007;
        public static final int[] TextView = { 2130771989 };
        public static final int TextView_textStyle = 0x00000000;
    }
}
