package com.seltarel.pcr4stem;

public final class R {
    private R() {}

    public static final class array {
        public static int enzyme_array = 2130903040;

        private array() {}
    }
    public static final class color {
        public static int colorAccent = 2131099686;
        public static int colorPrimary = 2131099687;
        public static int colorPrimaryDark = 2131099688;
        public static int defalut_color = 2131099699;
        public static int pressed_color = 2131099735;
        public static int red = 2131099744;
        public static int text_main = 2131099757;

        private color() {}
    }
    public static final class dimen {
        public static int text_size_floatw = 2131165331;
        public static int text_size_main = 2131165332;

        private dimen() {}
    }
    public static final class drawable {
        public static int button_color_selector = 2131230811;
        public static int connect_field_border = 2131230833;
        public static int ledblue = 2131230840;
        public static int ledorange = 2131230841;
        public static int ledred = 2131230842;
        public static int ledyellow = 2131230843;
        public static int list_item_selector = 2131230844;
        public static int main_bar = 2131230845;
        public static int mini_one = 2131230846;
        public static int mybutton = 2131230847;
        public static int pause = 2131230861;
        public static int play = 2131230862;
        public static int play_grey = 2131230863;
        public static int popwindow = 2131230864;
        public static int rselector = 2131230865;
        public static int save_border = 2131230866;
        public static int selector = 2131230867;
        public static int signal = 2131230868;
        public static int signal1 = 2131230869;
        public static int signal2 = 2131230870;
        public static int signal3 = 2131230871;
        public static int signal4 = 2131230872;
        public static int signal5 = 2131230873;
        public static int stop = 2131230874;
        public static int stop_grey = 2131230875;
        public static int text_color_selector = 2131230876;
        public static int text_field_border = 2131230877;
        public static int w11picture1 = 2131230880;
        public static int w4picture = 2131230881;

        private drawable() {}
    }
    public static final class id {
        public static int ScrollV = 2131296262;
        public static int a_time = 2131296263;
        public static int a_tmpr = 2131296264;
        public static int back_bt = 2131296293;
        public static int bltCtrlWathSwitch = 2131296296;
        public static int bltListV = 2131296297;
        public static int bt_back = 2131296299;
        public static int bt_backw4 = 2131296300;
        public static int bt_cancel = 2131296301;
        public static int bt_ct_add = 2131296302;
        public static int bt_ct_cancel = 2131296303;
        public static int bt_ct_del = 2131296304;
        public static int bt_ct_edit = 2131296305;
        public static int bt_ct_ld = 2131296306;
        public static int bt_item = 2131296307;
        public static int bt_list_cancel = 2131296308;
        public static int bt_load = 2131296309;
        public static int bt_pcr_add = 2131296310;
        public static int bt_pcr_cancel = 2131296311;
        public static int bt_pcr_del = 2131296312;
        public static int bt_pcr_edit = 2131296313;
        public static int bt_pcr_ld = 2131296314;
        public static int bt_run = 2131296315;
        public static int bt_save = 2131296316;
        public static int bt_sv_prot = 2131296317;
        public static int bt_w10_back = 2131296318;
        public static int btnNo = 2131296319;
        public static int btnStart = 2131296320;
        public static int btnStop = 2131296321;
        public static int btnTest = 2131296322;
        public static int btnTstAdd = 2131296323;
        public static int btnYes = 2131296324;
        public static int btn_big = 2131296325;
        public static int btn_scale = 2131296326;
        public static int button_w10_3 = 2131296328;
        public static int chk_dgs = 2131296334;
        public static int chk_fe = 2131296335;
        public static int chk_fi = 2131296336;
        public static int chk_initd = 2131296337;
        public static int cl_num = 2131296339;
        public static int connect = 2131296343;
        public static int constemp_box = 2131296344;
        public static int constempnext = 2131296345;
        public static int content_main = 2131296349;
        public static int counter = 2131296351;
        public static int cr_stage = 2131296352;
        public static int cr_tmpr = 2131296353;
        public static int ct_date = 2131296354;
        public static int ct_enzim = 2131296355;
        public static int ct_item = 2131296356;
        public static int ct_name = 2131296357;
        public static int ct_prot = 2131296358;
        public static int ct_time = 2131296359;
        public static int ct_tmpr = 2131296360;
        public static int cur_cycle = 2131296361;
        public static int cur_stat = 2131296362;
        public static int d_time = 2131296365;
        public static int d_tmpr = 2131296366;
        public static int e_time = 2131296378;
        public static int e_tmpr = 2131296379;
        public static int ea_time = 2131296380;
        public static int ea_tmpr = 2131296381;
        public static int ecl_num = 2131296382;
        public static int ed_fake = 2131296383;
        public static int ed_fi = 2131296384;
        public static int ed_prot_name = 2131296385;
        public static int ed_time = 2131296386;
        public static int ed_tmpr = 2131296387;
        public static int edit_prot = 2131296388;
        public static int ee_time = 2131296390;
        public static int ee_tmpr = 2131296391;
        public static int efe_time = 2131296392;
        public static int efe_tmpr = 2131296393;
        public static int ei_time = 2131296394;
        public static int ei_tmpr = 2131296395;
        public static int eid_time = 2131296396;
        public static int eid_tmpr = 2131296397;
        public static int enzim_name = 2131296403;
        public static int fe_time = 2131296407;
        public static int fe_tmpr = 2131296408;
        public static int file_nm = 2131296409;
        public static int hold_tmpr = 2131296416;
        public static int i_time = 2131296420;
        public static int i_tmpr = 2131296421;
        public static int id_time = 2131296426;
        public static int id_tmpr = 2131296427;
        public static int im_rssi = 2131296429;
        public static int imageView_graph = 2131296431;
        public static int iv_a = 2131296442;
        public static int iv_d = 2131296443;
        public static int iv_e = 2131296444;
        public static int iv_fe = 2131296445;
        public static int iv_fi = 2131296446;
        public static int iv_id = 2131296447;
        public static int iv_over = 2131296448;
        public static int last_bt = 2131296451;
        public static int lid_ind = 2131296453;
        public static int lin_img = 2131296455;
        public static int linlay1 = 2131296458;
        public static int load_ct_bt = 2131296461;
        public static int load_pcr_bt = 2131296462;
        public static int lst_ct = 2131296463;
        public static int lst_pcr = 2131296464;
        public static int lt_lid = 2131296465;
        public static int lt_prot = 2131296466;
        public static int lt_run = 2131296467;
        public static int lt_save = 2131296468;
        public static int main_info = 2131296469;
        public static int name_app = 2131296477;
        public static int name_ver = 2131296478;
        public static int new_bt = 2131296481;
        public static int nppspace = 2131296487;
        public static int pcr_box = 2131296493;
        public static int pcr_item = 2131296494;
        public static int pcr_item_ph = 2131296495;
        public static int progressBarBluetoth = 2131296498;
        public static int prot_ind = 2131296501;
        public static int prot_name = 2131296502;
        public static int q1 = 2131296503;
        public static int r_time = 2131296504;
        public static int rm_time = 2131296510;
        public static int show_lst_pcr = 2131296535;
        public static int sp_enzime = 2131296540;
        public static int space1 = 2131296541;
        public static int status = 2131296549;
        public static int sv_go = 2131296553;
        public static int svback = 2131296554;
        public static int tab2 = 2131296555;
        public static int tab2content = 2131296556;
        public static int tab3 = 2131296557;
        public static int textBTName = 2131296562;
        public static int textView = 2131296565;
        public static int textView2 = 2131296566;
        public static int text_date = 2131296567;
        public static int text_lnum = 2131296569;
        public static int text_name = 2131296570;
        public static int text_stage1 = 2131296571;
        public static int text_stage2 = 2131296572;
        public static int text_stage3 = 2131296573;
        public static int textview_w10_1 = 2131296576;
        public static int tl_cycle = 2131296582;
        public static int tm_progressBar = 2131296583;
        public static int toggleButtonBluetoth = 2131296584;
        public static int total_time = 2131296587;
        public static int txt_enzime = 2131296594;
        public static int txt_prot = 2131296595;
        public static int txt_tempr = 2131296596;

        private id() {}
    }
    public static final class layout {
        public static int activity_main = 2131427355;
        public static int browse_ct = 2131427356;
        public static int browse_ct_ph = 2131427357;
        public static int browse_pcr = 2131427358;
        public static int browse_pcr_ph = 2131427359;
        public static int bt_item_ph = 2131427360;
        public static int bt_item_tb = 2131427361;
        public static int config = 2131427362;
        public static int connect_ph = 2131427363;
        public static int connect_tb = 2131427364;
        public static int ct_item = 2131427365;
        public static int ct_item_ph = 2131427366;
        public static int new_protocol_pop = 2131427381;
        public static int pcr_item = 2131427397;
        public static int pcr_item_ph = 2131427398;
        public static int run = 2131427399;
        public static int run_ph = 2131427400;
        public static int save_res = 2131427401;
        public static int show_list = 2131427405;
        public static int show_list_ph = 2131427406;
        public static int w10 = 2131427409;
        public static int w11 = 2131427410;
        public static int w11ph = 2131427411;
        public static int w4 = 2131427412;
        public static int w4ph = 2131427413;

        private layout() {}
    }
    public static final class mipmap {
        public static int mini_one = 2131492864;

        private mipmap() {}
    }
    public static final class raw {
        public static int end_run = 2131558400;

        private raw() {}
    }
    public static final class string {
        public static int app_name = 2131623967;

        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131689478;
        public static int AppTheme_AppBarOverlay = 2131689479;
        public static int AppTheme_CustomTheme = 2131689480;
        public static int AppTheme_NoActionBar = 2131689481;
        public static int AppTheme_PopupOverlay = 2131689482;

        private style() {}
    }
}
