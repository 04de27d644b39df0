package app.ui;

public final class RecordActionRunner implements o5.a_2 {
        public final int kind;
        public final SettingsGroupPage owner;
        public RecordActionRunner(SettingsGroupPage o, int k) { this.owner = o; this.kind = k; }
        @Override public final Object a() {
            SettingsGroupPage o = owner;
            // Kinds 2, 3, 4, 6, 7 and any kind above 8 return a new page with the same group and
            // advanced flag. Only 1, 5 and 8 act and return kotlin.Unit.INSTANCE.
            switch (kind) {
                case 0: return o.buildItems();
                case 1: o.getNavigator().navigateTo(new SettingsSection(6)); return kotlin.Unit.INSTANCE;
                case 2: return new SettingsGroupPage(o.groupId, o.advanced);
                case 3: return new SettingsGroupPage(o.groupId, o.advanced);
                case 4: return new SettingsGroupPage(o.groupId, o.advanced);
                case 5: o.refresh(); return kotlin.Unit.INSTANCE;
                case 6: return new SettingsGroupPage(o.groupId, o.advanced);
                case 7: return new SettingsGroupPage(o.groupId, o.advanced);
                case 8: o.getNavigator().navigateTo(new SettingsGroupPage(o.groupId, true)); return kotlin.Unit.INSTANCE; // same group, advanced on
                default: return new SettingsGroupPage(o.groupId, o.advanced);
            }
        }
    }
