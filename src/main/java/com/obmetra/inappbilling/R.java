package com.obmetra.inappbilling;

public final class R {
    public static final class id {
        public static final int alternate_button = 2131165243;
        public static final int buy_button = 2131165241;
        public static final int item_choices = 2131165240;
        public static final int item_name = 2131165245;
        public static final int log = 2131165244;
        public static final int owned_items = 2131165242;
        public static final int top_description = 2131165239;
    }
    public static final class layout {
        public static final int onetimeupgrade = 2130903055;
        public static final int onetimeupgrade_owned_item_row = 2130903056;
    }
    public static final class string {
        public static final int billing_not_supported_message = 2131230748;
        public static final int billing_not_supported_title = 2131230747;
        public static final int cannot_connect_message = 2131230750;
        public static final int cannot_connect_title = 2131230749;
        public static final int inapp_already_upgraded = 2131230758;
        public static final int inapp_buy_now = 2131230755;
        public static final int inapp_items_for_sale = 2131230753;
        public static final int inapp_items_you_own = 2131230756;
        public static final int inapp_learn_more = 2131230751;
        public static final int inapp_recent_transactions = 2131230757;
        public static final int inapp_select_item = 2131230754;
        public static final int inapp_upgrade_title = 2131230752;
    }
}
