package app.ui;

/** Each settings row id with the object that opens its page. */
public abstract class SettingsIndex {

    /**
     * The SettingsPageFactory numbers 0 to 16 each appear once, but not in row order: safety uses
     * 5 and apps uses 6. MappingFunction uses 24 to 29 here. Keep keys identical to the row ids in
     * SettingsCatalog.
     */
    public static final Object index = b5.b0_2.f(new a5.d("defaults", new MappingFunction(24)),
            new a5.d("required", new MappingFunction(26)),
            new a5.d("custom", new SettingsPageFactory(0)),
            new a5.d("company", new SettingsPageFactory(1)),
            new a5.d("saving", new SettingsPageFactory(2)),
            new a5.d("attachments", new SettingsPageFactory(3)),
            new a5.d("search", new SettingsPageFactory(4)),
            new a5.d("apps", new SettingsPageFactory(6)),
            new a5.d("google", new SettingsPageFactory(7)),
            new a5.d("ai", new SettingsPageFactory(8)),
            new a5.d("safety", new SettingsPageFactory(5)),
            new a5.d("export", new SettingsPageFactory(9)),
            new a5.d("backup", new SettingsPageFactory(10)),
            new a5.d("help", new SettingsPageFactory(11)),
            new a5.d("practice", new SettingsPageFactory(12)),
            new a5.d("recents", new SettingsPageFactory(13)),
            new a5.d("smart", new SettingsPageFactory(14)),
            new a5.d("attach_files", new SettingsPageFactory(15)),
            new a5.d("plan", new SettingsPageFactory(16)),
            new a5.d("google_area", new MappingFunction(25)),
            new a5.d("calls_recent", new MappingFunction(27)),
            new a5.d("odoo_link", new MappingFunction(28)),
            new a5.d("workspace", new MappingFunction(29))
        );
}
