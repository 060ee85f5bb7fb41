package com.velsalin.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int widget_background = 0x7f050013;
        public static int widget_item_background = 0x7f050014;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_root = 0x7f060061;
        public static int widget_total_label = 0x7f060063;
        public static int widget_total_value = 0x7f060064;
        public static int widget_status = 0x7f060062;
        public static int widget_asset_container = 0x7f060059;
        public static int widget_asset_slot_one = 0x7f06005d;
        public static int widget_asset_slot_two = 0x7f06005e;
        public static int widget_asset_name = 0x7f06005b;
        public static int widget_asset_symbol = 0x7f06005f;
        public static int widget_asset_value = 0x7f060060;
        public static int widget_asset_change = 0x7f060058;
        public static int widget_asset_count = 0x7f06005a;
        public static int widget_asset_price = 0x7f06005c;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_portfolio = 0x7f08000c;
        public static int widget_asset_row_single = 0x7f08000b;
        public static int widget_asset_row = 0x7f08000a;
        public static int widget_asset_item = 0x7f080009;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int portfolio_widget_info = 0x7f0d0002;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int backup_rules = 0x7f0d0000;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PortflioPulse = 0x7f0b000a;

        private style() {
        }
    }
}
