/*
 * Maps the names of drawable resources to the int identifiers that the Android resource system
 * uses to look them up. It is one flat table of static constants, with no methods and no state
 * beyond them. Callers pass a field such as abc_vector_test to a drawable lookup instead of
 * writing the number. Each field is a static final int set to a literal, so javac copies the value
 * into every class that reads it, and editing a value here has no effect on callers compiled
 * earlier. The numbers must match the ones packaged with the app's compiled resources, or a lookup
 * returns a different drawable or fails with a not-found error.
 */
package com.google.android.material;

/**
 * The class is final and holds only constants, so it is read through static references and cannot
 * be extended. Every value is a distinct positive int well below Integer.MAX_VALUE. The values
 * rise strictly from the first field to the last, in the same order that the names sort by
 * character code.
 */
public final class R$drawable {
    /**
     * The first block runs from here through abc_vector_test and steps by exactly one, from
     * 2131230841 to 2131230919, giving 79 names for 79 numbers.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230841;
    public static final int abc_action_bar_item_background_material = 2131230842;
    public static final int abc_btn_borderless_material = 2131230843;
    public static final int abc_btn_check_material = 2131230844;
    public static final int abc_btn_check_material_anim = 2131230845;
    /**
     * The digits in these suffixes bear no relation to the values: the 000 and 015 names hold the
     * adjacent numbers 2131230846 and 2131230847, not numbers 15 apart.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230846;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230847;
    public static final int abc_btn_colored_material = 2131230848;
    public static final int abc_btn_default_mtrl_shape = 2131230849;
    public static final int abc_btn_radio_material = 2131230850;
    public static final int abc_btn_radio_material_anim = 2131230851;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230852;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230853;
    /**
     * This pair likewise sits on consecutive values, 2131230854 and 2131230855, even though the
     * suffixes 00001 and 00012 differ by eleven.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230854;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230855;
    public static final int abc_cab_background_internal_bg = 2131230856;
    public static final int abc_cab_background_top_material = 2131230857;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230858;
    public static final int abc_control_background_material = 2131230859;
    public static final int abc_dialog_material_background = 2131230860;
    public static final int abc_edit_text_material = 2131230861;
    public static final int abc_ic_ab_back_material = 2131230862;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230863;
    public static final int abc_ic_clear_material = 2131230864;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230865;
    public static final int abc_ic_go_search_api_material = 2131230866;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230867;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230868;
    public static final int abc_ic_menu_overflow_material = 2131230869;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230870;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230871;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230872;
    public static final int abc_ic_search_api_material = 2131230873;
    public static final int abc_ic_voice_search_api_material = 2131230874;
    /**
     * The dark and light names take adjacent values, 2131230875 and 2131230876. Code that picks
     * one of them must name the field it wants rather than add one to the other, because ordering
     * by name is the only thing that places them side by side.
     */
    public static final int abc_item_background_holo_dark = 2131230875;
    public static final int abc_item_background_holo_light = 2131230876;
    public static final int abc_list_divider_material = 2131230877;
    public static final int abc_list_divider_mtrl_alpha = 2131230878;
    public static final int abc_list_focused_holo = 2131230879;
    public static final int abc_list_longpressed_holo = 2131230880;
    public static final int abc_list_pressed_holo_dark = 2131230881;
    public static final int abc_list_pressed_holo_light = 2131230882;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230883;
    public static final int abc_list_selector_background_transition_holo_light = 2131230884;
    public static final int abc_list_selector_disabled_holo_dark = 2131230885;
    public static final int abc_list_selector_disabled_holo_light = 2131230886;
    public static final int abc_list_selector_holo_dark = 2131230887;
    public static final int abc_list_selector_holo_light = 2131230888;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230889;
    public static final int abc_popup_background_mtrl_mult = 2131230890;
    public static final int abc_ratingbar_indicator_material = 2131230891;
    public static final int abc_ratingbar_material = 2131230892;
    public static final int abc_ratingbar_small_material = 2131230893;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230894;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230895;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230896;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230897;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230898;
    public static final int abc_seekbar_thumb_material = 2131230899;
    public static final int abc_seekbar_tick_mark_material = 2131230900;
    public static final int abc_seekbar_track_material = 2131230901;
    public static final int abc_spinner_mtrl_am_alpha = 2131230902;
    public static final int abc_spinner_textfield_background_material = 2131230903;
    public static final int abc_star_black_48dp = 2131230904;
    public static final int abc_star_half_black_48dp = 2131230905;
    public static final int abc_switch_thumb_material = 2131230906;
    public static final int abc_switch_track_mtrl_alpha = 2131230907;
    public static final int abc_tab_indicator_material = 2131230908;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230909;
    public static final int abc_text_cursor_material = 2131230910;
    public static final int abc_text_select_handle_left_mtrl = 2131230911;
    public static final int abc_text_select_handle_middle_mtrl = 2131230912;
    public static final int abc_text_select_handle_right_mtrl = 2131230913;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230914;
    public static final int abc_textfield_default_mtrl_alpha = 2131230915;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230916;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230917;
    public static final int abc_textfield_search_material = 2131230918;
    public static final int abc_vector_test = 2131230919;
    /**
     * The sequence skips here, from 2131230919 on the line above to 2131230948, a jump of 29.
     * Deriving one identifier from another by adding an offset is therefore never reliable in this
     * table; only the named field is.
     */
    public static final int avd_hide_password = 2131230948;
    public static final int avd_show_password = 2131230949;
    /**
     * A short run of eight consecutive values, 2131230961 through 2131230968, covers the btn_
     * names.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230961;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230962;
    public static final int btn_checkbox_unchecked_mtrl = 2131230963;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230964;
    public static final int btn_radio_off_mtrl = 2131230965;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230966;
    public static final int btn_radio_on_mtrl = 2131230967;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230968;
    /**
     * The largest jump in the table comes here: 2131230968 up to 2131231258, a gap of 290, before
     * five consecutive design_ values.
     */
    public static final int design_fab_background = 2131231258;
    public static final int design_ic_visibility = 2131231259;
    public static final int design_ic_visibility_off = 2131231260;
    public static final int design_password_eye = 2131231261;
    public static final int design_snackbar_background = 2131231262;
    /**
     * After 2131231262 the next value is 2131231345, 83 higher. The ic_ names below are spread
     * out, with gaps of 20, 1, 68 and 13 between their values.
     */
    public static final int ic_arrow_back_black_24 = 2131231345;
    public static final int ic_clear_black_24 = 2131231365;
    public static final int ic_clock_black_24dp = 2131231366;
    public static final int ic_keyboard_black_24dp = 2131231434;
    public static final int ic_m3_chip_check = 2131231447;
    public static final int ic_m3_chip_checked_circle = 2131231448;
    public static final int ic_m3_chip_close = 2131231449;
    /**
     * From ic_m3_chip_close at 2131231449 to this field at 2131231625 the gap is 176. The four
     * fields from here on are then consecutive, up to 2131231628.
     */
    public static final int ic_mtrl_checked_circle = 2131231625;
    public static final int ic_mtrl_chip_checked_black = 2131231626;
    public static final int ic_mtrl_chip_checked_circle = 2131231627;
    public static final int ic_mtrl_chip_close_circle = 2131231628;
    public static final int ic_search_black_24 = 2131231662;
    /**
     * The value rises from 2131231662 to 2131231755, a jump of 93, and then runs without gaps
     * through 2131231765 for all eleven m3_ names.
     */
    public static final int m3_appbar_background = 2131231755;
    public static final int m3_avd_hide_password = 2131231756;
    public static final int m3_avd_show_password = 2131231757;
    public static final int m3_password_eye = 2131231758;
    public static final int m3_popupmenu_background_overlay = 2131231759;
    public static final int m3_radiobutton_ripple = 2131231760;
    public static final int m3_selection_control_ripple = 2131231761;
    public static final int m3_tabs_background = 2131231762;
    public static final int m3_tabs_line_indicator = 2131231763;
    public static final int m3_tabs_rounded_line_indicator = 2131231764;
    public static final int m3_tabs_transparent_background = 2131231765;
    /**
     * Ten consecutive values follow, 2131231801 to 2131231810, beginning 36 above the last m3_
     * entry.
     */
    public static final int material_cursor_drawable = 2131231801;
    public static final int material_ic_calendar_black_24dp = 2131231802;
    public static final int material_ic_clear_black_24dp = 2131231803;
    public static final int material_ic_edit_black_24dp = 2131231804;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231805;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231806;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231807;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231808;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231809;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231810;
    /**
     * From here the values climb by one for 37 fields, 2131231839 through 2131231875. This is the
     * longest run after the first block.
     */
    public static final int mtrl_bottomsheet_drag_handle = 2131231839;
    /**
     * Names that share a prefix do not share a value; each combination of states listed below has
     * its own identifier, one greater than the field before it.
     */
    public static final int mtrl_checkbox_button = 2131231840;
    public static final int mtrl_checkbox_button_checked_unchecked = 2131231841;
    public static final int mtrl_checkbox_button_icon = 2131231842;
    public static final int mtrl_checkbox_button_icon_checked_indeterminate = 2131231843;
    public static final int mtrl_checkbox_button_icon_checked_unchecked = 2131231844;
    public static final int mtrl_checkbox_button_icon_indeterminate_checked = 2131231845;
    public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131231846;
    public static final int mtrl_checkbox_button_icon_unchecked_checked = 2131231847;
    public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131231848;
    public static final int mtrl_checkbox_button_unchecked_checked = 2131231849;
    public static final int mtrl_dialog_background = 2131231850;
    public static final int mtrl_dropdown_arrow = 2131231851;
    public static final int mtrl_ic_arrow_drop_down = 2131231852;
    public static final int mtrl_ic_arrow_drop_up = 2131231853;
    public static final int mtrl_ic_cancel = 2131231854;
    public static final int mtrl_ic_check_mark = 2131231855;
    public static final int mtrl_ic_checkbox_checked = 2131231856;
    public static final int mtrl_ic_checkbox_unchecked = 2131231857;
    public static final int mtrl_ic_error = 2131231858;
    public static final int mtrl_ic_indeterminate = 2131231859;
    public static final int mtrl_navigation_bar_item_background = 2131231860;
    public static final int mtrl_popupmenu_background = 2131231861;
    public static final int mtrl_popupmenu_background_overlay = 2131231862;
    /**
     * The switch thumb names continue the same run, so mtrl_switch_thumb is 2131231863 and
     * mtrl_switch_thumb_unchecked_pressed is 2131231872, nine steps on.
     */
    public static final int mtrl_switch_thumb = 2131231863;
    public static final int mtrl_switch_thumb_checked = 2131231864;
    public static final int mtrl_switch_thumb_checked_pressed = 2131231865;
    public static final int mtrl_switch_thumb_checked_unchecked = 2131231866;
    public static final int mtrl_switch_thumb_pressed = 2131231867;
    public static final int mtrl_switch_thumb_pressed_checked = 2131231868;
    public static final int mtrl_switch_thumb_pressed_unchecked = 2131231869;
    public static final int mtrl_switch_thumb_unchecked = 2131231870;
    public static final int mtrl_switch_thumb_unchecked_checked = 2131231871;
    public static final int mtrl_switch_thumb_unchecked_pressed = 2131231872;
    public static final int mtrl_switch_track = 2131231873;
    public static final int mtrl_switch_track_decoration = 2131231874;
    public static final int mtrl_tabs_default_indicator = 2131231875;
    /**
     * The run breaks with a gap of 4, from 2131231875 to 2131231879.
     */
    public static final int navigation_empty_icon = 2131231879;
    /**
     * After a gap of 8 the notification_ names occupy 2131231887 through 2131231894 without a
     * break.
     */
    public static final int notification_action_background = 2131231887;
    public static final int notification_bg = 2131231888;
    public static final int notification_bg_low = 2131231889;
    public static final int notification_bg_low_normal = 2131231890;
    public static final int notification_bg_low_pressed = 2131231891;
    public static final int notification_bg_normal = 2131231892;
    public static final int notification_bg_normal_pressed = 2131231893;
    public static final int notification_icon_background = 2131231894;
    /**
     * These four values, 2131231897 to 2131231900, sit 3 above the previous field, so the
     * notification_ names as a group do not form a single unbroken range.
     */
    public static final int notification_template_icon_bg = 2131231897;
    public static final int notification_template_icon_low_bg = 2131231898;
    public static final int notification_tile_bg = 2131231899;
    public static final int notify_panel_notification_icon_bg = 2131231900;
    /**
     * A gap of 77 separates 2131231900 from this value, 2131231977.
     */
    public static final int test_level_drawable = 2131231977;
    /**
     * The two tooltip frames sit at 2131231979 and 2131231980, two and three above
     * test_level_drawable.
     */
    public static final int tooltip_frame_dark = 2131231979;
    /**
     * This is the largest value in the table. A loop over every int from the first field to this
     * one would visit many numbers that no field here names, so iteration has to go through the
     * fields themselves.
     */
    public static final int tooltip_frame_light = 2131231980;
}
