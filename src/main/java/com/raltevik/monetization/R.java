package com.raltevik.monetization;

public final class R {
    public static final class drawable {
        public static final int mask=0x7f02002b;
        public static final int notify_panel_notification_icon_bg=0x7f02002c;
    }

    public static final class id {
        public static final int appIcon=0x7f08002d;
        public static final int approveCellular=0x7f080026;
        public static final int buttonRow=0x7f080029;
        public static final int cancelButton=0x7f080025;
        public static final int description=0x7f080033;
        public static final int downloaderDashboard=0x7f08001e;
        public static final int notificationLayout=0x7f08002c;
        public static final int pauseButton=0x7f080024;
        public static final int progressAsFraction=0x7f08001f;
        public static final int progressAsPercentage=0x7f080020;
        public static final int progressAverageSpeed=0x7f080022;
        public static final int progressBar=0x7f080021;
        public static final int progressTimeRemaining=0x7f080023;
        public static final int progress_bar=0x7f080032;
        public static final int progress_bar_frame=0x7f080031;
        public static final int progress_text=0x7f08002e;
        public static final int resumeOverCellular=0x7f08002a;
        public static final int statusText=0x7f08001d;
        public static final int textPausedParagraph1=0x7f080027;
        public static final int textPausedParagraph2=0x7f080028;
        public static final int time_remaining=0x7f080030;
        public static final int title=0x7f08002f;
        public static final int wifiSettingsButton=0x7f08002b;
    }

    public static final class layout {
        public static final int obb_downloader=0x7f03000f;
        public static final int status_bar_ongoing_event_progress_bar=0x7f030010;
    }

    public static final class string {
        public static final int downloader_fail_head=0x7f040021;
        public static final int downloader_fail_msg=0x7f040022;
        public static final int downloader_progress=0x7f040023;
        public static final int downloader_progress_small=0x7f040024;
        public static final int downloader_request_head=0x7f04001e;
        public static final int downloader_request_msg=0x7f04001f;
        public static final int downloader_request_remove=0x7f040020;
        public static final int kilobytes_per_second=0x7f040014;
        public static final int notification_download_complete=0x7f040000;
        public static final int notification_download_failed=0x7f040001;
        public static final int state_completed=0x7f040007;
        public static final int state_connecting=0x7f040005;
        public static final int state_downloading=0x7f040006;
        public static final int state_failed=0x7f040013;
        public static final int state_failed_cancelled=0x7f040012;
        public static final int state_failed_fetching_url=0x7f040010;
        public static final int state_failed_sdcard_full=0x7f040011;
        public static final int state_failed_unlicensed=0x7f04000f;
        public static final int state_fetching_url=0x7f040004;
        public static final int state_idle=0x7f040003;
        public static final int state_paused_by_request=0x7f04000a;
        public static final int state_paused_network_setup_failure=0x7f040009;
        public static final int state_paused_network_unavailable=0x7f040008;
        public static final int state_paused_roaming=0x7f04000d;
        public static final int state_paused_sdcard_unavailable=0x7f04000e;
        public static final int state_paused_wifi_disabled=0x7f04000c;
        public static final int state_paused_wifi_unavailable=0x7f04000b;
        public static final int state_unknown=0x7f040002;
        public static final int text_button_cancel=0x7f04002b;
        public static final int text_button_pause=0x7f040029;
        public static final int text_button_resume=0x7f04002a;
        public static final int text_button_resume_cellular=0x7f040027;
        public static final int text_button_wifi_settings=0x7f040028;
        public static final int text_paused_cellular=0x7f040025;
        public static final int text_paused_cellular_2=0x7f040026;
        public static final int time_remaining=0x7f040015;
        public static final int time_remaining_notification=0x7f040016;
        public static final int runner_ask_inet_head=0x7f040017;
        public static final int runner_ask_inet_msg=0x7f040018;
        public static final int runner_cancel_head=0x7f04001c;
        public static final int runner_cancel_msg=0x7f04001d;
        public static final int runner_connecting=0x7f040019;
        public static final int runner_fail_head=0x7f04001a;
        public static final int runner_fail_msg=0x7f04001b;
        public static final int dialog_cancel_text=0x7f04002c;
        public static final int purchase_restoration=0x7f04002d;
        public static final int purchase_enter_reference_number=0x7f04002e;
        public static final int purchase_progress=0x7f04002f;
        public static final int payment_confirmation=0x7f040030;
        public static final int payment_confirm_message=0x7f040031;
        public static final int payment_confirm=0x7f040032;
        public static final int payment_instructions=0x7f040033;
        public static final int payment_instructions_message=0x7f040034;
        public static final int purchase_error=0x7f040035;
        public static final int payment_authorization_failed=0x7f040036;
        public static final int payment_authorization_retry=0x7f040037;
        public static final int purchase_reference_number_invalid=0x7f040038;
        public static final int purchase_initializing=0x7f040039;
        public static final int purchase_succsessful=0x7f04003a;
        public static final int purchase_succsessful_message=0x7f04003b;
        public static final int purchase_failed_message=0x7f04003c;
        public static final int purchase_failed_restore_instructions=0x7f04003d;
        public static final int purchase_waiting_for_country_selection=0x7f04003e;
        public static final int purchase_waiting_for_payment_information=0x7f04003f;
        public static final int purchase_waiting_for_payment_confirmation=0x7f040040;
        public static final int payment_authorizing=0x7f040041;
        public static final int purchase_error_data_unavailable=0x7f040042;
        public static final int purchase_error_failed_to_send_sms=0x7f040043;
        public static final int purchase_error_network_error=0x7f040044;
        public static final int purchase_error_network_unavailable=0x7f040045;
        public static final int purchase_error_purchase_data_not_found=0x7f040046;
        public static final int purchase_error_server_error=0x7f040047;
        public static final int purchase_error_locale_unavailable=0x7f040048;
        public static final int purchase_error_internal_error=0x7f040049;
    }

    public static final class style {
        public static final int ButtonBackground=0x7f050003;
        public static final int NotificationText=0x7f050000;
        public static final int NotificationTextSecondary=0x7f050004;
        public static final int NotificationTextShadow=0x7f050001;
        public static final int NotificationTitle=0x7f050002;
    }
}
