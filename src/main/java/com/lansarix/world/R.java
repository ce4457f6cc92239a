package com.lansarix.world;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg_page = 2131034145;

    public static int black = 2131034146;

    public static int divider = 2131034203;

    public static int primary = 2131034836;

    public static int primary_dark = 2131034837;

    public static int text_hint = 2131034858;

    public static int text_primary = 2131034859;

    public static int text_secondary = 2131034860;

    public static int white = 2131034865;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_button_primary = 2131165306;

    public static int bg_card_white = 2131165307;

    public static int bg_edit_text = 2131165308;

    public static int ic_add = 2131165322;

    public static int ic_arrow_down = 2131165324;

    public static int ic_arrow_right = 2131165325;

    public static int ic_back = 2131165326;

    public static int ic_check = 2131165333;

    public static int ic_delete = 2131165336;

    public static int ic_edit = 2131165337;

    public static int ic_launcher_background = 2131165339;

    public static int ic_launcher_foreground = 2131165340;

    public static int ic_search = 2131165348;
  }

  public static final class id {
    private id() {}

    public static int bottom_navigation = 2131230817;

    public static int btn_close = 2131230822;

    public static int btn_department = 2131230823;

    public static int btn_employee = 2131230824;

    public static int btn_export = 2131230825;

    public static int btn_identity = 2131230826;

    public static int btn_import = 2131230827;

    public static int btn_login = 2131230828;

    public static int btn_logout = 2131230829;

    public static int btn_next = 2131230830;

    public static int btn_position = 2131230831;

    public static int btn_prev = 2131230832;

    public static int btn_query = 2131230833;

    public static int btn_register = 2131230834;

    public static int btn_reset = 2131230835;

    public static int btn_save = 2131230836;

    public static int cb_agreement = 2131230842;

    public static int et_birthdate = 2131230921;

    public static int et_confirm = 2131230922;

    public static int et_deptname = 2131230923;

    public static int et_empname = 2131230924;

    public static int et_empno = 2131230925;

    public static int et_hiredate = 2131230926;

    public static int et_idcardno = 2131230927;

    public static int et_machineid = 2131230928;

    public static int et_name = 2131230929;

    public static int et_orgname = 2131230930;

    public static int et_parentid = 2131230931;

    public static int et_password = 2131230932;

    public static int et_phone = 2131230933;

    public static int et_remark = 2131230934;

    public static int fragment_container = 2131230952;

    public static int iv_add = 2131230990;

    public static int iv_avatar = 2131230991;

    public static int iv_back = 2131230992;

    public static int iv_delete = 2131230993;

    public static int iv_edit = 2131230994;

    public static int iv_search = 2131230995;

    public static int iv_selected = 2131230996;

    public static int ll_about = 2131231009;

    public static int ll_account_security = 2131231010;

    public static int ll_device = 2131231011;

    public static int ll_filter_bar = 2131231012;

    public static int ll_help_feedback = 2131231013;

    public static int ll_import_export = 2131231014;

    public static int ll_privacy = 2131231015;

    public static int ll_settings = 2131231016;

    public static int ll_vip_service = 2131231017;

    public static int navigation_message = 2131231086;

    public static int navigation_profile = 2131231087;

    public static int navigation_service = 2131231088;

    public static int rv_departments = 2131231149;

    public static int rv_dept_picker = 2131231150;

    public static int rv_employees = 2131231151;

    public static int rv_identities = 2131231152;

    public static int rv_positions = 2131231153;

    public static int spinner_can_login = 2131231194;

    public static int spinner_gender = 2131231195;

    public static int spinner_status = 2131231196;

    public static int tv_clear_filter = 2131231264;

    public static int tv_counter = 2131231265;

    public static int tv_dept = 2131231266;

    public static int tv_deptname = 2131231267;

    public static int tv_detail = 2131231268;

    public static int tv_empname = 2131231269;

    public static int tv_empno = 2131231270;

    public static int tv_filter = 2131231271;

    public static int tv_ident = 2131231272;

    public static int tv_label = 2131231273;

    public static int tv_msg = 2131231274;

    public static int tv_name = 2131231275;

    public static int tv_orgname = 2131231276;

    public static int tv_page_info = 2131231277;

    public static int tv_parent_picker = 2131231278;

    public static int tv_posit = 2131231279;

    public static int tv_register = 2131231280;

    public static int tv_title = 2131231281;

    public static int tv_username = 2131231282;
  }

  public static final class layout {
    private layout() {}

    public static int activity_login = 2131427356;

    public static int activity_main = 2131427357;

    public static int activity_register = 2131427358;

    public static int dialog_department_edit = 2131427375;

    public static int dialog_department_picker = 2131427376;

    public static int dialog_department_tree_picker = 2131427377;

    public static int dialog_import_duplicate = 2131427378;

    public static int dialog_service_agreement = 2131427379;

    public static int dialog_simple_name_edit = 2131427380;

    public static int fragment_department_management = 2131427381;

    public static int fragment_employee_edit = 2131427382;

    public static int fragment_employee_management = 2131427383;

    public static int fragment_employee_query = 2131427384;

    public static int fragment_identity_management = 2131427385;

    public static int fragment_message = 2131427386;

    public static int fragment_position_management = 2131427387;

    public static int fragment_profile = 2131427388;

    public static int fragment_service = 2131427389;

    public static int item_department = 2131427392;

    public static int item_department_picker = 2131427393;

    public static int item_department_tree_picker = 2131427394;

    public static int item_employee = 2131427395;

    public static int item_simple_name = 2131427396;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav_menu = 2131558400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {}

    /**
     * 应用程序名
     */
    public static int app_name = 2131755036;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_Origin_smart = 2131820665;

    public static int DividerLine = 2131820837;

    public static int EditTextStyle = 2131820838;

    public static int FormLabelStyle = 2131820841;

    public static int PrimaryButtonStyle = 2131820876;

    public static int ServiceMenuButton = 2131820894;

    public static int Theme_Origin_smart = 2131821179;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;
  }
}
