package com.game.bam.boys.rjl;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040000;
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int old_splash=0x7f020002;
        public static final int ouya_icon=0x7f020003;
        public static final int splash=0x7f020004;
        public static final int splash_old=0x7f020005;
    }
    public static final class id {
        public static final int TextCopyright=0x7f080003;
        public static final int TextVersion=0x7f080004;
        public static final int button1=0x7f08000e;
        public static final int imageView1=0x7f080005;
        public static final int layoutSidePanel=0x7f08000a;
        public static final int menu_settings=0x7f080011;
        public static final int scrollViewList=0x7f08000c;
        public static final int spinner1=0x7f08000d;
        public static final int surfaceView=0x7f08000f;
        public static final int textGameTitle=0x7f080001;
        public static final int textNumPlayers=0x7f080008;
        public static final int textPostTitle=0x7f080002;
        public static final int textPreTitle=0x7f080000;
        public static final int textShortDesc=0x7f080007;
        public static final int textTitle=0x7f080006;
        public static final int textView1=0x7f08000b;
        public static final int tvTitle=0x7f080010;
        public static final int videoView1=0x7f080009;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_splash=0x7f030001;
        public static final int main_menu=0x7f030002;
        public static final int menu_arena_item=0x7f030003;
        public static final int menu_arena_preview=0x7f030004;
        public static final int menu_arena_select=0x7f030005;
        public static final int menu_character_select=0x7f030006;
    }
    public static final class menu {
        public static final int activity_main=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int copyright=0x7f050008;
        public static final int game_title=0x7f050006;
        public static final int hello_world=0x7f050001;
        public static final int menu_settings=0x7f050002;
        public static final int post_title=0x7f050007;
        public static final int pre_title=0x7f050005;
        public static final int press_start=0x7f050004;
        public static final int title_activity_main=0x7f050003;
        public static final int version=0x7f050009;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
        public static final int Theme_Splash=0x7f060001;
    }
}
