package app.cylazo;

public final class R {
    private R() {}

    public static final class color { public static int ic_bg = 0x7f020004; private color() {} }
    public static final class drawable { public static int ic_back_arrow = 0x7f040000; public static int ic_fg = 0x7f040007; public static int ic_notify = 0x7f040008; public static int ic_settings = 0x7f040009; private drawable() {} }
    public static final class mipmap { public static int ic_launcher = 0x7f080000; private mipmap() {} }

    public static final class string {
        public static int about = 0x7f090000;
        public static int about_tagline = 0x7f090001;
        public static int app_name = 0x7f090003;
        public static int app_title = 0x7f090004;
        public static int author_hint = 0x7f090005;
        public static int book_details = 0x7f090006;
        public static int book_sub = 0x7f090007;
        public static int book_title_hint = 0x7f090008;
        public static int books_empty = 0x7f090009;
        public static int cancel = 0x7f090011;
        public static int chapter_gone = 0x7f090012;
        public static int chapter_n = 0x7f090013;
        public static int chapter_title_hint = 0x7f090014;
        public static int close = 0x7f090015;
        public static int code_bad = 0x7f090016;
        public static int code_ok = 0x7f090017;
        public static int code_other_app = 0x7f090018;
        public static int contact_email = 0x7f090019;
        public static int delete = 0x7f09001a;
        public static int delete_chapter = 0x7f09001b;
        public static int delete_chapter_ask = 0x7f09001c;
        public static int delete_name = 0x7f09001d;
        public static int delete_name_ask = 0x7f09001e;
        public static int delete_note = 0x7f09001f;
        public static int delete_note_ask = 0x7f090020;
        public static int disconnect = 0x7f090021;
        public static int disconnect_ask = 0x7f090022;
        public static int err_answer = 0x7f090023;
        public static int err_big = 0x7f090024;
        public static int err_busy = 0x7f090025;
        public static int err_gone = 0x7f090026;
        public static int err_http = 0x7f090027;
        public static int err_key = 0x7f090028;
        public static int err_many = 0x7f090029;
        public static int err_net = 0x7f09002a;
        public static int err_open = 0x7f09002b;
        public static int err_save = 0x7f09002c;
        public static int f_from = 0x7f09002d;
        public static int f_genitive = 0x7f09002e;
        public static int f_name = 0x7f09002f;
        public static int f_notes = 0x7f090030;
        public static int f_part = 0x7f090031;
        public static int f_place = 0x7f090032;
        public static int f_placeholder = 0x7f090033;
        public static int f_pov = 0x7f090034;
        public static int f_status = 0x7f090035;
        public static int f_synopsis = 0x7f090036;
        public static int f_target = 0x7f090037;
        public static int f_to = 0x7f090038;
        public static int get = 0x7f090039;
        public static int getting = 0x7f09003a;
        public static int help = 0x7f09003b;
        public static int help_text = 0x7f09003c;
        public static int help_title = 0x7f09003d;
        public static int hint_setup = 0x7f09003e;
        public static int insert_after = 0x7f09003f;
        public static int mode_plan = 0x7f090040;
        public static int mode_text = 0x7f090041;
        public static int move_down = 0x7f090042;
        public static int move_up = 0x7f090043;
        public static int n_words = 0x7f090044;
        public static int names_note = 0x7f090045;
        public static int new_book = 0x7f090046;
        public static int new_chapter = 0x7f090047;
        public static int new_name = 0x7f090048;
        public static int new_note = 0x7f090049;
        public static int no_chapter = 0x7f09004a;
        public static int note_title_hint = 0x7f09004b;
        public static int nothing_to_paste = 0x7f09004c;
        public static int off = 0x7f09004d;
        public static int ok = 0x7f09004e;
        public static int on = 0x7f09004f;
        public static int on_server = 0x7f090050;
        public static int paste = 0x7f090051;
        public static int remove_ask = 0x7f090052;
        public static int remove_book = 0x7f090053;
        public static int set_auto = 0x7f090054;
        public static int set_auto_note = 0x7f090055;
        public static int set_books_shared = 0x7f090056;
        public static int set_code_hint = 0x7f090057;
        public static int set_code_note = 0x7f090058;
        public static int set_last = 0x7f090059;
        public static int set_size = 0x7f09005a;
        public static int set_size_note = 0x7f09005b;
        public static int set_sync = 0x7f09005c;
        public static int set_up_sync = 0x7f09005d;
        public static int set_update_note = 0x7f09005e;
        public static int set_update_title = 0x7f09005f;
        public static int settings = 0x7f090060;
        public static int share_book = 0x7f090061;
        public static int shared = 0x7f090062;
        public static int size_huge = 0x7f090063;
        public static int size_large = 0x7f090064;
        public static int size_normal = 0x7f090065;
        public static int size_small = 0x7f090066;
        public static int st_busy = 0x7f090067;
        public static int st_error = 0x7f090068;
        public static int st_manual = 0x7f090069;
        public static int st_nobook = 0x7f09006a;
        public static int st_none = 0x7f09006b;
        public static int st_ok = 0x7f09006c;
        public static int st_waiting = 0x7f09006d;
        public static int stop_sharing = 0x7f09006f;
        public static int sync_now = 0x7f090070;
        public static int syncing = 0x7f090071;
        public static int tab_chapters = 0x7f090072;
        public static int tab_names = 0x7f090073;
        public static int tab_notes = 0x7f090074;
        public static int terms = 0x7f090075;
        public static int text_hint = 0x7f090076;
        public static int toast_conflicts = 0x7f090077;
        public static int use_code = 0x7f090078;
        public static int words_of = 0x7f090079;
        public static int words_total = 0x7f09007a;

        private string() {}
    }

}
