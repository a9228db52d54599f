package com.drarevo.net;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int chat_accent = 2131034159;

    public static int chat_back = 2131034160;

    public static int chat_bar = 2131034161;

    public static int chat_bot = 2131034162;

    public static int chat_btn = 2131034163;

    public static int chat_btn_text = 2131034164;

    public static int chat_dim = 2131034165;

    public static int chat_error = 2131034166;

    public static int chat_mine = 2131034167;

    public static int chat_mine_text = 2131034168;

    public static int chat_text = 2131034169;

    public static int chat_warn = 2131034170;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_background = 2131165328;

    public static int ic_launcher_foreground = 2131165329;

    public static int ic_menu = 2131165333;

    public static int ic_notice = 2131165338;

    public static int ic_send = 2131165340;
  }

  public static final class id {
    private id() {
    }

    public static int actBox = 2131230768;

    public static int actIn = 2131230769;

    public static int actToggle = 2131230770;

    public static int adminIn = 2131230791;

    public static int adminPwIn = 2131230792;

    public static int backBtn = 2131230806;

    public static int chatIn = 2131230823;

    public static int chatList = 2131230824;

    public static int chatMenu = 2131230825;

    public static int chatSend = 2131230826;

    public static int codeIn = 2131230835;

    public static int codeText = 2131230836;

    public static int homeBox = 2131230919;

    public static int ipIn = 2131230931;

    public static int labBox = 2131230936;

    public static int labIn = 2131230937;

    public static int linkBox = 2131230946;

    public static int linkBtn = 2131230947;

    public static int linkProgress = 2131230948;

    public static int linkStatus = 2131230949;

    public static int linkTitle = 2131230950;

    public static int loginBox = 2131230953;

    public static int loginBtn = 2131230954;

    public static int logoutBtn = 2131230955;

    public static int noteText = 2131231026;

    public static int pw2Box = 2131231065;

    public static int pw2In = 2131231066;

    public static int pwBox = 2131231067;

    public static int pwIn = 2131231068;

    public static int refreshBtn = 2131231072;

    public static int routerList = 2131231080;

    public static int whoText = 2131231195;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_chat = 2131427356;

    public static int activity_main = 2131427357;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131558400;
  }

  public static final class string {
    private string() {
    }

    public static int activate = 2131689499;

    public static int activation = 2131689500;

    public static int admin_note = 2131689501;

    public static int admin_password = 2131689502;

    public static int admin_user = 2131689503;

    public static int app_name = 2131689505;

    public static int back = 2131689507;

    public static int chat_hint = 2131689524;

    public static int chat_menu = 2131689525;

    public static int chat_retry = 2131689526;

    public static int chat_send = 2131689527;

    public static int chat_typing = 2131689528;

    public static int code = 2131689530;

    public static int copied = 2131689531;

    public static int err_activation = 2131689532;

    public static int err_code = 2131689533;

    public static int err_ip = 2131689534;

    public static int err_lab = 2131689535;

    public static int err_link = 2131689536;

    public static int err_mismatch = 2131689537;

    public static int err_net = 2131689538;

    public static int err_password = 2131689539;

    public static int first_time = 2131689545;

    public static int have_password = 2131689546;

    public static int lab_server = 2131689550;

    public static int link = 2131689551;

    public static int link_bad_admin = 2131689552;

    public static int link_hint = 2131689553;

    public static int link_no_router = 2131689554;

    public static int link_ok = 2131689555;

    public static int link_retry = 2131689556;

    public static int link_router = 2131689557;

    public static int link_slow = 2131689558;

    public static int link_start = 2131689559;

    public static int link_step = 2131689560;

    public static int link_title = 2131689561;

    public static int link_wait = 2131689562;

    public static int login = 2131689563;

    public static int login_hint = 2131689564;

    public static int login_title = 2131689565;

    public static int logout = 2131689566;

    public static int no_link_right = 2131689667;

    public static int no_routers = 2131689668;

    public static int notices_channel = 2131689669;

    public static int notices_new = 2131689670;

    public static int password = 2131689671;

    public static int password_again = 2131689672;

    public static int read_only = 2131689678;

    public static int refresh = 2131689679;

    public static int relink = 2131689680;

    public static int role_branch = 2131689681;

    public static int role_main = 2131689682;

    public static int router_ip = 2131689683;

    public static int routers = 2131689684;

    public static int state_linked = 2131689691;

    public static int state_lost = 2131689692;

    public static int state_none = 2131689693;

    public static int state_waiting = 2131689694;

    public static int working = 2131689696;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_NetApp = 2131755633;
  }

  public static final class xml {
    private xml() {
    }

    public static int network_security_config = 2131886080;
  }
}
