package com.example.vpn.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_arrow_back = 2131230833;

    public static int ic_google = 2131230840;

    public static int ic_help = 2131230841;

    public static int ic_language = 2131230842;

    public static int ic_launcher_background = 2131230843;

    public static int ic_launcher_foreground = 2131230844;

    public static int ic_launcher_monochrome = 2131230845;

    public static int ic_tc_vpn = 2131230846;

    public static int ic_visibility = 2131230847;

    public static int ic_visibility_off = 2131230848;

    public static int ic_vpn = 2131230849;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
  }

  public static final class plurals {
    private plurals() {}

    public static int day_count = 2131623936;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689502;

    public static int language_label = 2131689548;

    public static int language_system = 2131689549;

    public static int payment_notice_late = 2131689619;

    public static int payment_notice_paid = 2131689620;

    public static int payment_notice_ready = 2131689621;

    public static int payment_notice_review = 2131689622;

    public static int payment_notice_unavailable = 2131689623;

    public static int support_accepted = 2131689633;

    public static int support_attached = 2131689634;

    public static int support_email = 2131689635;

    public static int support_hash = 2131689636;

    public static int support_hash_hint = 2131689637;

    public static int support_help = 2131689638;

    public static int support_in_progress = 2131689639;

    public static int support_invalid = 2131689640;

    public static int support_limit = 2131689641;

    public static int support_message = 2131689642;

    public static int support_new = 2131689643;

    public static int support_no_orders = 2131689644;

    public static int support_not_credited = 2131689645;

    public static int support_order = 2131689646;

    public static int support_other = 2131689647;

    public static int support_reply_to = 2131689648;

    public static int support_report = 2131689649;

    public static int support_resolved = 2131689650;

    public static int support_send = 2131689651;

    public static int support_sign_in = 2131689652;

    public static int support_title = 2131689653;

    public static int support_unavailable = 2131689654;

    public static int support_wrong_amount = 2131689655;

    public static int text_8_digits_from_the_email_118 = 2131689659;

    public static int text_a_slot_becomes_available_after_access_is_revoked_on_all_servers_t_108 =
        2131689660;

    public static int text_access_active_203 = 2131689661;

    public static int text_access_allowed_106 = 2131689662;

    public static int text_access_expired_209 = 2131689663;

    public static int text_access_for_this_device_was_revoked_sign_in_again_058 = 2131689664;

    public static int text_access_for_this_device_was_revoked_sign_out_and_sign_in_again_026 = 2131689665;

    public static int text_access_has_changed_if_revocation_is_pending_wait_for_it_to_finish_024 = 2131689666;

    public static int text_access_until_213 = 2131689667;

    public static int text_access_verification_needed_211 = 2131689668;

    public static int text_add_a_google_account_in_your_phone_settings_and_try_signing_in_ag_037 = 2131689669;

    public static int text_address_172 = 2131689670;

    public static int text_allow_vpn_for_the_service_connection_then_try_again_090 = 2131689671;

    public static int text_already_have_an_account_sign_in_232 = 2131689672;

    public static int text_amount_173 = 2131689673;

    public static int text_amount_due_169 = 2131689674;

    public static int text_an_account_with_this_email_already_exists_sign_in_with_your_passw_020 = 2131689675;

    public static int text_an_active_subscription_is_required_to_connect_015 = 2131689676;

    public static int text_android_did_not_allow_vpn_recovery_tap_connect_084 = 2131689677;

    public static int text_android_did_not_allow_vpn_to_start_try_again_with_the_app_open_085 = 2131689678;

    public static int text_another_connection_is_already_starting_please_try_again_067 = 2131689679;

    public static int text_api_error_http_try_again_later_035 = 2131689680;

    public static int text_api_service_083 = 2131689681;

    public static int text_apply_189 = 2131689682;

    public static int text_at_least_12_characters_at_most_72_utf_8_bytes_229 = 2131689683;

    public static int text_at_least_12_characters_at_most_72_utf_8_bytes_you_have_5_attempts_139 = 2131689684;

    public static int text_awaiting_payment_159 = 2131689685;

    public static int text_b_249 = 2131689686;

    public static int text_back_223 = 2131689687;

    public static int text_back_to_sign_in_133 = 2131689688;

    public static int text_before_confirming_check_arbitrum_one_the_address_and_exact_amount_177 = 2131689689;

    public static int text_cancel_111 = 2131689690;

    public static int text_cancel_220 = 2131689691;

    public static int text_cannot_confirm_connectivity_through_vpn_079 = 2131689692;

    public static int text_cannot_reach_the_api_directly_service_connection_is_not_configure_066 = 2131689693;

    public static int text_cannot_reach_the_service_check_your_internet_connection_062 = 2131689694;

    public static int text_cannot_reach_the_service_vpn_server_try_another_network_068 = 2131689695;

    public static int text_check_connection_127 = 2131689696;

    public static int text_check_payment_185 = 2131689697;

    public static int text_check_service_availability_and_save_a_report_to_investigate_an_er_121 = 2131689698;

    public static int text_check_the_backend_and_your_phone_usb_connection_059 = 2131689699;

    public static int text_check_the_code_and_new_password_codes_expire_after_15_minutes_and_007 = 2131689700;

    public static int text_check_your_details_passwords_need_at_least_12_characters_and_at_m_012 =
        2131689701;

    public static int text_check_your_internet_connection_060 = 2131689702;

    public static int text_checking_126 = 2131689703;

    public static int text_checking_access_040 = 2131689704;

    public static int text_checking_connection_078 = 2131689705;

    public static int text_checking_https_from_this_phone_napp_vpn_056 = 2131689706;

    public static int text_checking_service_connection_004 = 2131689707;

    public static int text_choose_a_token_the_order_amount_will_be_slightly_below_the_price_154 = 2131689708;

    public static int text_close_221 = 2131689709;

    public static int text_code_sent_it_is_valid_for_15_minutes_wait_at_least_a_minute_befor_117 =
        2131689710;

    public static int text_confirm_119 = 2131689711;

    public static int text_connect_236 = 2131689712;

    public static int text_connect_to_vpn_and_manage_access_with_one_account_226 = 2131689713;

    public static int text_connected_080 = 2131689714;

    public static int text_connecting_075 = 2131689715;

    public static int text_connecting_with_saved_settings_047 = 2131689716;

    public static int text_connection_check_124 = 2131689717;

    public static int text_connection_diagnostics_120 = 2131689718;

    public static int text_continue_payment_194 = 2131689719;

    public static int text_copy_report_128 = 2131689720;

    public static int text_could_not_check_response_057 = 2131689721;

    public static int text_could_not_complete_the_operation_please_try_again_065 = 2131689722;

    public static int text_could_not_complete_the_request_check_your_details_029 = 2131689723;

    public static int text_could_not_confirm_disconnection_turn_off_vpn_in_android_settings_052 = 2131689724;

    public static int text_could_not_create_the_order_refresh_the_plan_list_011 = 2131689725;

    public static int text_could_not_enable_vpn_check_android_permission_and_reconnect_087 = 2131689726;

    public static int text_could_not_obtain_a_temporary_connection_please_try_again_072 = 2131689727;

    public static int text_could_not_obtain_google_verification_try_signing_in_again_036 = 2131689728;

    public static int text_could_not_open_google_sign_in_check_your_internet_connection_and_039 =
        2131689729;

    public static int text_could_not_open_protected_app_data_064 = 2131689730;

    public static int text_could_not_open_the_wallet_open_the_correct_token_on_arbitrum_manu_175 =
        2131689731;

    public static int text_could_not_prepare_the_service_connection_try_another_network_071 = 2131689732;

    public static int text_could_not_read_google_verification_try_signing_in_again_038 = 2131689733;

    public static int text_could_not_read_or_save_app_data_please_try_again_063 = 2131689734;

    public static int text_could_not_restore_vpn_open_the_app_and_reconnect_095 = 2131689735;

    public static int text_could_not_start_vpn_051 = 2131689736;

    public static int text_could_not_verify_access_vpn_disconnected_check_your_internet_conn_002 =
        2131689737;

    public static int text_create_account_233 = 2131689738;

    public static int text_create_your_account_224 = 2131689739;

    public static int text_data_left_of_216 = 2131689740;

    public static int text_details_163 = 2131689741;

    public static int text_device_006 = 2131689742;

    public static int text_device_access_revoked_092 = 2131689743;

    public static int text_device_access_revoked_vpn_disconnected_093 = 2131689744;

    public static int text_device_limit_reached_remove_an_old_device_in_my_devices_and_wait_028 =
        2131689745;

    public static int text_different_email_141 = 2131689746;

    public static int text_disconnect_097 = 2131689747;

    public static int text_discount_168 = 2131689748;

    public static int text_downloaded_240 = 2131689749;

    public static int text_email_delivery_is_not_available_yet_link_google_with_the_same_ema_114 =
        2131689750;

    public static int text_email_delivery_is_temporarily_unavailable_try_later_or_use_google_031 =
        2131689751;

    public static int text_email_verification_112 = 2131689752;

    public static int text_enter_a_new_password_142 = 2131689753;

    public static int text_enter_all_8_digits_from_the_email_098 = 2131689754;

    public static int text_for_transfer_255 = 2131689755;

    public static int text_forgot_password_234 = 2131689756;

    public static int text_free_trial_24_hours_from_the_first_connection_one_device_199 = 2131689757;

    public static int text_gb_252 = 2131689758;

    public static int text_get_a_subscription_149 = 2131689759;

    public static int text_get_a_subscription_197 = 2131689760;

    public static int text_get_code_116 = 2131689761;

    public static int text_getting_server_settings_043 = 2131689762;

    public static int text_gift_days_are_added_to_your_current_subscription_if_you_have_none_188 =
        2131689763;

    public static int text_go_back_to_the_home_screen_and_tap_connect_to_start_your_trial_200 =
        2131689764;

    public static int text_go_back_to_the_home_screen_and_tap_connect_to_verify_access_201 =
        2131689765;

    public static int text_google_linked_244 = 2131689766;

    public static int text_google_sign_in_is_temporarily_unavailable_try_again_later_032 = 2131689767;

    public static int text_google_sign_in_timed_out_please_try_again_046 = 2131689768;

    public static int text_google_verification_was_rejected_or_expired_please_try_again_010 =
        2131689769;

    public static int text_help_218 = 2131689770;

    public static int text_hide_details_162 = 2131689771;

    public static int text_hide_order_history_257 = 2131689772;

    public static int text_hide_password_129 = 2131689773;

    public static int text_if_an_account_with_this_email_exists_an_email_will_be_sent_check_135 =
        2131689774;

    public static int text_incorrect_email_or_password_013 = 2131689775;

    public static int text_invalid_response_from_the_service_server_070 = 2131689776;

    public static int text_kb_250 = 2131689777;

    public static int text_last_measurement_242 = 2131689778;

    public static int text_link_google_245 = 2131689779;

    public static int text_loading_saved_connection_041 = 2131689780;

    public static int text_mb_251 = 2131689781;

    public static int text_month_254 = 2131689782;

    public static int text_my_devices_101 = 2131689783;

    public static int text_network_arbitrum_one_170 = 2131689784;

    public static int text_new_password_136 = 2131689785;

    public static int text_no_active_subscription_212 = 2131689786;

    public static int text_no_api_connection_nstage_nfailure_n_n_061 = 2131689787;

    public static int text_no_measurements_received_yet_243 = 2131689788;

    public static int text_no_network_waiting_for_a_connection_077 = 2131689789;

    public static int text_no_orders_yet_155 = 2131689790;

    public static int text_no_plans_available_054 = 2131689791;

    public static int text_no_recent_connection_confirmation_082 = 2131689792;

    public static int text_no_servers_available_238 = 2131689793;

    public static int text_on_another_phone_open_this_qr_with_the_camera_and_follow_the_link_180 =
        2131689794;

    public static int text_open_diagnostics_122 = 2131689795;

    public static int text_open_trust_wallet_176 = 2131689796;

    public static int text_order_days_156 = 2131689797;

    public static int text_order_expired_158 = 2131689798;

    public static int text_order_expired_if_you_sent_funds_on_time_wait_for_network_confirma_183 =
        2131689799;

    public static int text_order_history_256 = 2131689800;

    public static int text_order_ready_161 = 2131689801;

    public static int text_other_wallet_178 = 2131689802;

    public static int text_password_228 = 2131689803;

    public static int text_password_changed_sign_in_with_your_new_password_you_will_also_nee_132 =
        2131689804;

    public static int text_password_recovery_131 = 2131689805;

    public static int text_password_too_long_at_most_128_characters_145 = 2131689806;

    public static int text_password_too_short_at_least_12_characters_required_currently_144 =
        2131689807;

    public static int text_passwords_do_not_match_138 = 2131689808;

    public static int text_payment_confirmed_157 = 2131689809;

    public static int text_payment_required_renew_your_subscription_to_connect_to_vpn_001 =
        2131689810;

    public static int text_payment_required_vpn_disconnected_088 = 2131689811;

    public static int text_payment_temporarily_unavailable_167 = 2131689812;

    public static int text_payments_are_currently_unavailable_053 = 2131689813;

    public static int text_payments_are_temporarily_unavailable_do_not_send_funds_try_again_033 =
        2131689814;

    public static int text_plans_could_not_be_loaded_150 = 2131689815;

    public static int text_preparing_device_042 = 2131689816;

    public static int text_promo_code_187 = 2131689817;

    public static int text_promo_code_applied_days_added_191 = 2131689818;

    public static int text_promo_code_not_found_disabled_expired_or_reserved_for_another_acc_017 =
        2131689819;

    public static int text_promo_codes_need_4_64_latin_letters_digits_hyphens_or_underscores_008 =
        2131689820;

    public static int text_qr_on_arbitrum_one_179 = 2131689821;

    public static int text_recent_errors_n_123 = 2131689822;

    public static int text_redeem_promo_code_186 = 2131689823;

    public static int text_refresh_247 = 2131689824;

    public static int text_refresh_order_details_165 = 2131689825;

    public static int text_refresh_payment_details_and_check_the_order_deadline_174 = 2131689826;

    public static int text_refresh_plans_151 = 2131689827;

    public static int text_refresh_status_202 = 2131689828;

    public static int text_refresh_the_order_to_check_its_payment_deadline_182 = 2131689829;

    public static int text_register_230 = 2131689830;

    public static int text_remove_107 = 2131689831;

    public static int text_remove_device_109 = 2131689832;

    public static int text_removing_104 = 2131689833;

    public static int text_renew_196 = 2131689834;

    public static int text_renew_subscription_148 = 2131689835;

    public static int text_repeat_new_password_137 = 2131689836;

    public static int text_repeat_the_new_password_147 = 2131689837;

    public static int text_resend_code_115 = 2131689838;

    public static int text_restoring_vpn_074 = 2131689839;

    public static int text_save_new_password_140 = 2131689840;

    public static int text_send_before_171 = 2131689841;

    public static int text_server_237 = 2131689842;

    public static int text_service_api_connection_073 = 2131689843;

    public static int text_service_requests_timed_out_the_connection_was_closed_please_try_a_003 =
        2131689844;

    public static int text_settings_saved_for_reconnection_049 = 2131689845;

    public static int text_show_password_130 = 2131689846;

    public static int text_sign_in_231 = 2131689847;

    public static int text_sign_in_again_091 = 2131689848;

    public static int text_sign_in_with_google_227 = 2131689849;

    public static int text_sign_out_248 = 2131689850;

    public static int text_some_wallets_only_read_the_address_from_the_qr_first_open_the_cor_181 =
        2131689851;

    public static int text_starting_tunnel_044 = 2131689852;

    public static int text_subscription_193 = 2131689853;

    public static int text_subscription_217 = 2131689854;

    public static int text_subscription_after_redemption_192 = 2131689855;

    public static int text_tb_253 = 2131689856;

    public static int text_temporary_service_connection_005 = 2131689857;

    public static int text_test_access_210 = 2131689858;

    public static int text_test_account_id_246 = 2131689859;

    public static int text_the_code_has_extra_characters_exactly_8_digits_are_required_099 =
        2131689860;

    public static int text_the_code_is_invalid_expired_or_has_no_attempts_left_request_a_new_009 =
        2131689861;

    public static int text_the_code_must_contain_only_digits_from_0_to_9_100 = 2131689862;

    public static int text_the_password_cannot_consist_only_of_spaces_143 = 2131689863;

    public static int text_the_password_uses_utf_8_bytes_the_maximum_is_72_146 = 2131689864;

    public static int text_the_server_did_not_confirm_the_operation_vpn_was_not_connected_pl_034 =
        2131689865;

    public static int text_the_server_rejected_the_request_sign_in_again_016 = 2131689866;

    public static int text_the_service_vpn_server_did_not_respond_try_another_network_069 =
        2131689867;

    public static int text_this_connection_235 = 2131689868;

    public static int text_this_device_105 = 2131689869;

    public static int text_this_device_will_appear_here_after_its_first_vpn_connection_103 =
        2131689870;

    public static int text_this_email_is_already_registered_please_sign_in_023 = 2131689871;

    public static int text_this_google_account_or_profile_already_has_another_link_021 = 2131689872;

    public static int text_this_promo_code_has_already_been_applied_no_additional_days_were_190 =
        2131689873;

    public static int text_this_promo_code_has_reached_its_redemption_limit_019 = 2131689874;

    public static int text_this_promo_code_is_only_for_accounts_that_have_never_had_a_regula_027 =
        2131689875;

    public static int text_this_service_section_is_unavailable_try_again_later_018 = 2131689876;

    public static int text_three_short_requests_to_the_service_from_this_phone_vpn_stays_in_125 =
        2131689877;

    public static int text_time_left_h_min_214 = 2131689878;

    public static int text_to_link_google_sign_out_and_sign_in_again_with_your_password_030 =
        2131689879;

    public static int text_too_many_attempts_wait_a_few_minutes_and_try_again_025 = 2131689880;

    public static int text_traffic_for_utc_239 = 2131689881;

    public static int text_transaction_184 = 2131689882;

    public static int text_transfer_review_required_164 = 2131689883;

    public static int text_transfer_under_review_160 = 2131689884;

    public static int text_trial_active_205 = 2131689885;

    public static int text_trial_data_used_up_207 = 2131689886;

    public static int text_trial_data_used_up_get_a_subscription_086 = 2131689887;

    public static int text_trial_ended_206 = 2131689888;

    public static int text_trial_ready_204 = 2131689889;

    public static int text_trial_time_expired_215 = 2131689890;

    public static int text_turn_off_vpn_in_android_settings_089 = 2131689891;

    public static int text_up_to_devices_at_a_time_153 = 2131689892;

    public static int text_updating_connection_settings_through_the_service_048 = 2131689893;

    public static int text_uploaded_241 = 2131689894;

    public static int text_usd_for_days_152 = 2131689895;

    public static int text_used_of_102 = 2131689896;

    public static int text_verify_email_195 = 2131689897;

    public static int text_verify_your_email_for_a_free_trial_208 = 2131689898;

    public static int text_vpn_connection_096 = 2131689899;

    public static int text_vpn_disconnected_076 = 2131689900;

    public static int text_vpn_permission_was_not_granted_connection_cancelled_055 = 2131689901;

    public static int text_vpn_recovery_cancelled_094 = 2131689902;

    public static int text_vpn_server_did_not_respond_we_will_check_connection_settings_thro_050 =
        2131689903;

    public static int text_vpn_traffic_is_protected_by_encryption_222 = 2131689904;

    public static int text_waiting_for_payment_166 = 2131689905;

    public static int text_waiting_for_server_response_081 = 2131689906;

    public static int text_waiting_for_vpn_server_045 = 2131689907;

    public static int text_we_will_send_a_code_to_a_free_trial_will_be_available_after_verif_113 =
        2131689908;

    public static int text_we_will_send_a_code_to_your_account_email_your_subscription_and_c_134 =
        2131689909;

    public static int text_welcome_225 = 2131689910;

    public static int text_will_lose_vpn_access_traffic_history_and_subscription_will_be_kep_110 =
        2131689911;

    public static int text_you_already_have_an_unpaid_order_tap_refresh_and_use_that_order_022 =
        2131689912;

    public static int text_your_access_198 = 2131689913;

    public static int text_your_connection_219 = 2131689914;

    public static int text_your_session_has_ended_sign_in_again_014 = 2131689915;

    public static int update_available = 2131689918;

    public static int update_browser_failed = 2131689919;

    public static int update_check = 2131689920;

    public static int update_checking = 2131689921;

    public static int update_current = 2131689922;

    public static int update_download = 2131689923;

    public static int update_failed = 2131689924;

    public static int update_install_hint = 2131689925;

    public static int update_installed = 2131689926;

    public static int update_later = 2131689927;

    public static int update_title = 2131689928;
  }

  public static final class style {
    private style() {}

    public static int Theme_VpnService = 2131755279;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131886080;

    public static int locales_config = 2131886081;

    public static int network_security_config = 2131886082;
  }
}
