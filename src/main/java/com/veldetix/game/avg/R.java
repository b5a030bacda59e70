package com.veldetix.game.avg;

public final class R {
    public static final class attr {
        /**
         * pl.droidsonroids.gif:freezesAnimation
         */
        public static final int freezesAnimation = 0x7f010002;
        /**
         * pl.droidsonroids.gif:gifSource
         */
        public static final int gifSource = 0x7f010000;
        /**
         * pl.droidsonroids.gif:isOpaque
         */
        public static final int isOpaque = 0x7f010001;
        /**
         * pl.droidsonroids.gif:loopCount
         */
        public static final int loopCount = 0x7f010003;
    }
    public static final class mipmap {
        public static final int background = 0x7f030000;
        public static final int gif_1 = 0x7f030001;
        public static final int gif_2 = 0x7f030002;
        public static final int gif_3 = 0x7f030003;
        public static final int gif_4 = 0x7f030004;
        public static final int load_1 = 0x7f030005;
        public static final int load_2 = 0x7f030006;
        public static final int load_3 = 0x7f030007;
        public static final int share_qq = 0x7f030008;
        public static final int share_wechat = 0x7f030009;
    }
    public static final class layout {
        public static final int activity_main = 0x7f040000;
        public static final int load_layout = 0x7f040002;
        public static final int sys_share_layout = 0x7f040005;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int auth_cancel = 0x7f050001;
        public static final int auth_faild = 0x7f050002;
        public static final int auth_login = 0x7f050003;
        public static final int check_version = 0x7f050004;
        public static final int check_version_end = 0x7f050005;
        public static final int exit_game = 0x7f050006;
        public static final int game_name = 0x7f050007;
        public static final int game_url = 0x7f050008;
        public static final int net_exp = 0x7f050009;
        public static final int no = 0x7f05000a;
        public static final int unrealized = 0x7f05000b;
        public static final int yes = 0x7f05000c;
    }
    public static final class id {
        public static final int main_layout = 0x7f070000;
        public static final int load_gif = 0x7f070009;
    }
    public static final class styleable {
        public static final int[] GifTextureView = { 0x7f010000, 0x7f010001 };
        public static final int GifTextureView_gifSource = 0;
        public static final int GifTextureView_isOpaque = 1;
        public static final int[] GifView = { 0x7f010002, 0x7f010003 };
        /**
         * pl.droidsonroids.gif:freezesAnimation
         */
        public static final int GifView_freezesAnimation = 0;
        /**
         * pl.droidsonroids.gif:loopCount
         */
        public static final int GifView_loopCount = 1;
    }
}
