package id.my.imocam;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;

        public static int ic_launcher_background = 0x7f05006f;

        public static int kai_blue_light = 0x7f050070;

        public static int kai_blue_primary = 0x7f050071;

        public static int kai_orange_accent = 0x7f050072;

        public static int white = 0x7f050317;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_bottom_sheet = 0x7f07007a;

        public static int ic_launcher_background = 0x7f0700a9;

        public static int ic_launcher_foreground = 0x7f0700aa;

        public static int ic_whatsapp = 0x7f0700b3;

        public static int img_template_absen = 0x7f0700b5;

        public static int logo_kai = 0x7f0700b6;
    }

    public static final class font {
        private font() {}

        public static int jetbrains_mono_bold = 0x7f080000;

        public static int jetbrainsmono = 0x7f080001;
    }

    public static final class id {
        private id() {}

        public static int actDinas = 0x7f090030;

        public static int actJabatan = 0x7f090031;

        public static int actUpt = 0x7f090032;

        public static int autoCompleteStasiun = 0x7f09005b;

        public static int btnBatal = 0x7f090074;

        public static int btnCapture = 0x7f090075;

        public static int btnExitApp = 0x7f090076;

        public static int btnFotoSelfie = 0x7f090077;

        public static int btnGantiAkun = 0x7f090078;

        public static int btnLanjut = 0x7f090079;

        public static int btnLanjutSheet = 0x7f09007a;

        public static int btnMirror = 0x7f09007b;

        public static int btnRetake = 0x7f09007c;

        public static int btnSave = 0x7f09007d;

        public static int btnScanDokumen = 0x7f09007e;

        public static int btnSwitchCamera = 0x7f09007f;

        public static int btnTimer = 0x7f090080;

        public static int btnUploadPdf = 0x7f090081;

        public static int btnWhatsapp = 0x7f090082;

        public static int clLiveOverlay = 0x7f090098;

        public static int dropdownPosisi = 0x7f0900ce;

        public static int etNama = 0x7f0900de;

        public static int etNipp = 0x7f0900df;

        public static int imgPreview = 0x7f090111;

        public static int inputStasiun = 0x7f090116;

        public static int ivLiveLogo = 0x7f09011b;

        public static int ivLogoApp = 0x7f09011c;

        public static int llLiveInfo = 0x7f09012a;

        public static int loadingBar = 0x7f09012b;

        public static int loadingContainer = 0x7f09012c;

        public static int previewContainer = 0x7f0901a4;

        public static int spinnerPosisi = 0x7f0901dc;

        public static int tvAppTitle = 0x7f090221;

        public static int tvAppVersion = 0x7f090222;

        public static int tvCountdown = 0x7f090223;

        public static int tvDinasStatus = 0x7f090224;

        public static int tvFooter = 0x7f090225;

        public static int tvJabatan = 0x7f090226;

        public static int tvLiveAddress = 0x7f090227;

        public static int tvLiveDate = 0x7f090228;

        public static int tvLiveJabatan = 0x7f090229;

        public static int tvLiveLocation = 0x7f09022a;

        public static int tvLiveNamaNipp = 0x7f09022b;

        public static int tvLiveUpt = 0x7f09022c;

        public static int tvNamaUser = 0x7f09022d;

        public static int tvNippUser = 0x7f09022e;

        public static int tvReset = 0x7f09022f;

        public static int tvSapaan = 0x7f090230;

        public static int tvUpt = 0x7f090231;

        public static int viewFinder = 0x7f090238;
    }

    public static final class layout {
        private layout() {}

        public static int activity_camera = 0x7f0c001c;

        public static int activity_main = 0x7f0c001d;

        public static int activity_scanner = 0x7f0c001e;

        public static int activity_selection = 0x7f0c001f;

        public static int bottom_sheet_wakilan = 0x7f0c0021;

        public static int dialog_input_wakilan = 0x7f0c0037;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_foreground = 0x7f0e0001;

        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;

        public static int btn_update_later = 0x7f110024;

        public static int btn_update_now = 0x7f110025;

        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110032;

        public static int error_camera_open = 0x7f110046;

        public static int error_capture = 0x7f110047;

        public static int error_general = 0x7f110048;

        public static int error_memory_full = 0x7f11004a;

        public static int error_pdf_process = 0x7f11004b;

        public static int error_scan_file = 0x7f11004c;

        public static int error_scanner_library = 0x7f11004d;

        public static int error_whatsapp = 0x7f11004e;

        public static int gcm_defaultSenderId = 0x7f110053;

        public static int google_api_key = 0x7f110054;

        public static int google_app_id = 0x7f110055;

        public static int google_crash_reporting_api_key = 0x7f110056;

        public static int google_storage_bucket = 0x7f110057;

        public static int msg_data_incomplete = 0x7f110083;

        public static int msg_dinas_cuti = 0x7f110084;

        public static int msg_dinas_general = 0x7f110085;

        public static int msg_dinas_libur = 0x7f110086;

        public static int msg_dinas_sakit = 0x7f110087;

        public static int msg_exit = 0x7f110088;

        public static int msg_form_reset = 0x7f110089;

        public static int msg_gps_denied = 0x7f11008a;

        public static int msg_gps_searching = 0x7f11008b;

        public static int msg_gps_success = 0x7f11008c;

        public static int msg_logout = 0x7f11008d;

        public static int msg_mass_test = 0x7f11008e;

        public static int msg_mass_test_fail = 0x7f11008f;

        public static int msg_pdf_success = 0x7f110090;

        public static int msg_permission_required = 0x7f110091;

        public static int msg_processing = 0x7f110092;

        public static int msg_save_failed = 0x7f110093;

        public static int msg_scan_success_special = 0x7f110094;

        public static int msg_scan_success_std = 0x7f110095;

        public static int msg_scanner_cancel = 0x7f110096;

        public static int msg_update_avail_desc = 0x7f110097;

        public static int msg_update_avail_title = 0x7f110098;

        public static int msg_update_later = 0x7f110099;

        public static int msg_upload_failed = 0x7f11009a;

        public static int msg_upload_success = 0x7f11009b;

        public static int project_id = 0x7f1100df;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_IMOCam = 0x7f120059;

        public static int Theme_IMOCam = 0x7f12023c;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;

        public static int data_extraction_rules = 0x7f140001;
    }
}
