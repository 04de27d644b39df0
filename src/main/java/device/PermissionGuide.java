/*
 * Builds the ordered list of setup steps for one device from an OemInfo that carries a brand
 * family, an Android API level and a user-space kind. buildSteps appends the steps in a fixed
 * sequence: overlay, assistant, battery, a block that depends on the brand, notifications, then a
 * restricted-settings step on API 33 and above, and a separate-space note when the user is not the
 * owner. Each GuideStep pairs a HealthGuide id, a title, instruction lines, the IntentSpecs to try
 * in order, a reason line and an Importance. The static IntentSpec constants and the vendorIntent
 * and actionIntent helpers supply those intent lists, so several steps share the same spec
 * instances.
 */
package device;

import android.provider.Settings;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static kotlin.collections.CollectionsKt.emptyList;
import static kotlin.collections.CollectionsKt.listOf;

/**
 * PermissionGuide: turns the phone's brand and Android version into concrete setup steps, in the
 * order they should be done.
 *
 * <p>Every step knows two things: the plain words to read, and the places to open. The places are
 * IntentSpecs; most lists end with the app's own details screen.
 */
public abstract class PermissionGuide {

	/** The step levels under the names the setup guide uses. */
	public static final class Level {
		/**
		 * Each alias holds the same Importance value as the constant it names, so a step built
		 * with Importance.REQUIRED matches Level.REQUIRED even by reference.
		 */
		public static final Importance REQUIRED = Importance.REQUIRED;
		public static final Importance RECOMMENDED = Importance.RECOMMENDED;
		public static final Importance INFO = Importance.INFO;

		/**
		 * The private constructor keeps Level a plain holder of constants that cannot be
		 * instantiated from outside.
		 */
		private Level() {
		}
	}

	/** The app's own details screen. */
	public static final IntentSpec appDetailsIntent = new IntentSpec(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null, null, Opener.VENDOR, null);
	/**
	 * Uses the SETTINGS opener and is the last entry of the assistant step's list, after the
	 * voice-input and default-apps screens.
	 */
	public static final IntentSpec settingsIntent = new IntentSpec(Settings.ACTION_SETTINGS, null, null, Opener.SETTINGS, null);

	/**
	 * The overlay action appears twice: here with the VENDOR opener and in the next constant with
	 * SETTINGS. The two differ only in that value, and the overlay step lists them in this order.
	 */
	public static final IntentSpec overlayPermissionIntent = new IntentSpec(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, null, null, Opener.VENDOR, null);
	public static final IntentSpec overlayPermissionFallbackIntent = new IntentSpec(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, null, null, Opener.SETTINGS, null);
	/**
	 * Every battery intent list in buildSteps contains this spec, directly followed by
	 * appDetailsIntent as the last entry.
	 */
	public static final IntentSpec batteryOptimisationIntent = new IntentSpec(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, null, null, Opener.SETTINGS, null);
	/**
	 * Used only in the HUAWEI/HONOR and SAMSUNG autostart steps, where it comes after their vendor
	 * activities and before appDetailsIntent.
	 */
	public static final IntentSpec batterySaverIntent = new IntentSpec(Settings.ACTION_BATTERY_SAVER_SETTINGS, null, null, Opener.SETTINGS, null);

	/**
	 * The assistant step tries this voice-input screen first, then defaultAppsIntent.
	 */
	public static final IntentSpec voiceInputIntent = new IntentSpec(Settings.ACTION_VOICE_INPUT_SETTINGS, null, null, Opener.SETTINGS, null);
	public static final IntentSpec defaultAppsIntent = new IntentSpec(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, null, null, Opener.SETTINGS, null);
	/**
	 * This is the only constant that carries extras. It maps Settings.EXTRA_APP_PACKAGE to the
	 * literal text "{pkg}", the same placeholder form the vendor helpers receive, while the other
	 * constants pass null extras.
	 */
	public static final IntentSpec notificationIntent = new IntentSpec(Settings.ACTION_APP_NOTIFICATION_SETTINGS, null, null, Opener.SETTINGS, MapsKt.mapOf(new Pair<>(Settings.EXTRA_APP_PACKAGE, "{pkg}")));


	/* ------------------------------------------------------------------------------------------ */
	/* report                                                                                     */
	/* ------------------------------------------------------------------------------------------ */

	public static ArrayList<GuideStep> buildSteps(OemInfo oem, String pkg) {

		// Steps are appended in the order they are shown.
		final ArrayList<GuideStep> steps = new ArrayList<>();

		// Read once here. Only the notification and restricted-settings sections depend on the API
		// level.
		final int api = oem.androidApi;


		// ========== 1. The core switch: always first, always mandatory ==========

		List<String> overlay_steps;
		// Only the instruction text varies by family here. Families without a case, such as ASUS
		// and TRANSSION, get the generic wording from default.
		switch (oem.family) {
			case SAMSUNG:
				overlay_steps = listOf("Settings > Apps > (3-dot menu) Special access > Appear on top > Odoo Quick Capture > ON.");
				break;
			case XIAOMI:
				// XIAOMI gets two lines because its background pop-up switch is separate from the
				// overlay switch. The brand block further down also adds a full step for that
				// switch.
				overlay_steps = listOf("Settings > Apps > Manage apps > Odoo Quick Capture > Other permissions > Display pop-up windows while running in the background (this is the second switch on Xiaomi).",
					"Also: Settings > Apps > Permissions > Special permissions? > Display over other apps > Odoo Quick Capture > ON.");
				break;
			case VIVO:
				overlay_steps = listOf("Settings > Apps & permissions > Special access > Display over other apps (older: Floating window) > Odoo Quick Capture > ON.");
				break;
			case ONEPLUS:
			case OPPO:
			case REALME:
				overlay_steps = listOf("Settings > Apps > App management > Odoo Quick Capture > Permissions > Floating windows / Display over other apps > ON.");
				break;
			case HUAWEI:
			case HONOR:
				overlay_steps = listOf("Settings > Apps > Apps > Odoo Quick Capture > Permissions > Display over other apps (older: Settings > Apps > Special access > Appear on top) > ON.");
				break;
			default:
				overlay_steps = listOf("Settings > Apps > Special app access > Display over other apps > Odoo Quick Capture > ON.");
		}

		// Order matters: the XIAOMI action screen, when added, comes before the two standard
		// overlay specs. A XIAOMI list therefore has three entries, and every other family has
		// two.
		List<IntentSpec> overlay_intents = new ArrayList<>();
		if(oem.family == Brand.XIAOMI) {
			// Same action and extras pair as the first intent of the XIAOMI background pop-up step
			// further down.
			overlay_intents.add(actionIntent("miui.intent.action.APP_PERM_EDITOR", new Pair<>("extra_pkgname", "{pkg}")));
		}
		overlay_intents.add(overlayPermissionIntent);
		overlay_intents.add(overlayPermissionFallbackIntent);
		// The overlay step is REQUIRED for every brand and API level, unlike the battery step,
		// whose level depends on isAggressiveOem.
		steps.add(new GuideStep(
			HealthGuide.OVERLAY,
			"Display over other apps",
			overlay_steps,
			Collections.unmodifiableList(overlay_intents),
			"Without it the side rail and the pop-up cannot be drawn on top of WhatsApp and other apps.",
			Importance.REQUIRED));

		// ========== 2. The exact-text capture switch: screen sharing stays the fallback ==========

		List<String> assistant_steps;
		// SAMSUNG, XIAOMI and HUAWEI/HONOR get a second explanatory line. VIVO, the
		// ONEPLUS/OPPO/REALME group and default get one line each.
		switch (oem.family) {
			case SAMSUNG:
				assistant_steps = listOf("Settings > Apps > Choose default apps > Digital assistant app > Device assistance app > Odoo Quick Capture.",
					"If your phone says 'Bixby' on the side key: that key keeps working; only the assistant app changes.");
				break;
			case XIAOMI:
				assistant_steps = listOf("Settings > Apps > Default apps > Assistant & voice input > Assist app > Odoo Quick Capture.",
					"On some MIUI builds: Settings > Additional settings > Default apps > Assistant & voice input.");
				break;
			case VIVO:
				assistant_steps = listOf("Settings > Apps & permissions > Default apps (older: Default app settings) > Assistant (Digital assistant app) > Odoo Quick Capture.");
				break;
			case ONEPLUS:
			case OPPO:
			case REALME:
				assistant_steps = listOf("Settings > Apps > Default apps > Digital assistant app (older: Settings > Apps > Default app) > Odoo Quick Capture.");
				break;
			case HUAWEI:
			case HONOR:
				assistant_steps = listOf("Settings > Apps > Default apps > Assistant (EMUI) or Settings > Apps > Apps > Default apps > Digital assistant app > Odoo Quick Capture.",
					"HarmonyOS phones may not allow a third-party assistant: then use the screen-sharing capture.");
				break;
			default:
				assistant_steps = listOf("Settings > Apps > Default apps > Digital assistant app > Odoo Quick Capture.");
		}

		// The assistant step passes its listOf result without wrapping it. Every brand gets the
		// same three intents, the ASSISTANT id and the RECOMMENDED level.
		steps.add(new GuideStep(
			HealthGuide.ASSISTANT,
			"Digital assistant (exact text, no screen sharing)",
			assistant_steps,
			listOf(voiceInputIntent, defaultAppsIntent, settingsIntent),
			"Lets the side rail read the exact text of the screen once per tap. Screen sharing stays as the fallback.",
			Importance.RECOMMENDED));

		// ========== 3. Unrestricted battery: the switch that actually stops the rail going to sleep ==========

		final List<String> battery_steps;
		// The battery wording has its own TRANSSION case, which the overlay and assistant switches
		// lack. ASUS still falls to the default text.
		switch (oem.family) {
			case SAMSUNG:
				battery_steps = listOf("Settings > Apps > Odoo Quick Capture > Battery > Unrestricted.",
					"Settings > Battery > Background usage limits > Never sleeping apps > add Odoo Quick Capture.");
				break;
			case XIAOMI:
				battery_steps = listOf("Settings > Apps > Manage apps > Odoo Quick Capture > Battery saver > No restrictions.");
				break;
			case HUAWEI:
			case HONOR:
				battery_steps = listOf("Settings > Battery > App launch > Odoo Quick Capture > Manage manually > all three switches ON.");
				break;
			case TRANSSION:
				battery_steps = listOf("Settings > Battery > Battery optimisation > Odoo Quick Capture > Don't optimise.");
				break;
			case ONEPLUS:
			case OPPO:
			case REALME:
				battery_steps = listOf("Settings > Battery > More battery settings > Optimise battery use > Odoo Quick Capture > Don't optimise.",
					"Settings > Apps > Odoo Quick Capture > Battery usage > Allow background activity.");
				break;
			case VIVO:
				battery_steps = listOf("Settings > Battery > Background power consumption management > Odoo Quick Capture > Allow high background power consumption.");
				break;
			default:
				battery_steps = listOf("Settings > Apps > Odoo Quick Capture > Battery (App battery usage) > Unrestricted (or Don't optimise).");
		}

		// The intent grouping differs from the text switch above: HUAWEI, HONOR, SAMSUNG and
		// TRANSSION have their own wording but fall to the default two intents here.
		final List<IntentSpec> battery_intents = new ArrayList<>();
		switch (oem.family) {
			case XIAOMI:
				// Vendor activities come first and the standard screens last, so XIAOMI yields
				// [vendor activity with two extras, batteryOptimisationIntent, appDetailsIntent].
				battery_intents.add(vendorIntent(
					"com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
					new Pair<>("package_name", "{pkg}"), new Pair<>("package_label", "Odoo Quick Capture")));
				battery_intents.add(batteryOptimisationIntent);
				battery_intents.add(appDetailsIntent);
				break;
			case ONEPLUS:
			case OPPO:
			case REALME:
				// Two vendor activities in different packages are listed one after the other,
				// ahead of the standard screens, giving four entries for this group.
				battery_intents.add(vendorIntent("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"));
				battery_intents.add(vendorIntent("com.oplus.battery", "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity"));
				battery_intents.add(batteryOptimisationIntent);
				battery_intents.add(appDetailsIntent);
				break;
			case VIVO:
				battery_intents.add(vendorIntent("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"));
				battery_intents.add(batteryOptimisationIntent);
				battery_intents.add(appDetailsIntent);
				break;
			default:
				battery_intents.add(batteryOptimisationIntent);
				battery_intents.add(appDetailsIntent);
		}

		// The level is REQUIRED when isAggressiveOem() returns true and RECOMMENDED otherwise.
		// This is the only step whose level is computed rather than fixed.
		steps.add(new GuideStep(
			HealthGuide.BATTERY,
			"Battery: no restrictions",
			battery_steps,
			Collections.unmodifiableList(battery_intents),
			"Stops the phone from putting the side rail to sleep after a while.",
			oem.isAggressiveOem() ? Importance.REQUIRED : Importance.RECOMMENDED));

		// ========== 4. Vendor whitelists: Autostart / Background / Lock in Recents ==========

		switch (oem.family) {
			// XIAOMI adds AUTOSTART, BACKGROUND_POPUP and LOCK_IN_RECENTS, in that order.
			case XIAOMI:

				// The autostart list holds an explicit activity, then an action spec, then
				// appDetailsIntent as the final entry, as in most lists.
				steps.add(new GuideStep(
					HealthGuide.AUTOSTART,
					"Autostart",
					listOf("Open the Security app > Permissions > Autostart (or: Settings > Apps > Permissions > Autostart).",
						"Switch Odoo Quick Capture ON."),
					listOf(vendorIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"), actionIntent("miui.intent.action.OP_AUTO_START"), appDetailsIntent),
					"MIUI/HyperOS closes apps that are not allowed to autostart.",
					Importance.REQUIRED));

				// A separate switch from Display over other apps on MIUI.
				steps.add(new GuideStep(
					HealthGuide.BACKGROUND_POPUP,
					"Display pop-up windows while running in the background",
					listOf("Settings > Apps > Manage apps > Odoo Quick Capture > Other permissions.",
						"Switch ON: Display pop-up windows while running in the background.",
						"Also ON: Show on lock screen is NOT needed."),
					listOf(actionIntent("miui.intent.action.APP_PERM_EDITOR", new Pair<>("extra_pkgname", "{pkg}")),
						vendorIntent("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity", new Pair<>("extra_pkgname", "{pkg}")),
						appDetailsIntent),
					"On Xiaomi this is a SEPARATE switch from Display over other apps. Without it the pop-up may not open from the background.",
					Importance.REQUIRED));

				// LOCK_IN_RECENTS steps point only at appDetailsIntent, since the lock itself is
				// set from the Recent apps view, as the instruction lines say.
				steps.add(new GuideStep(
					HealthGuide.LOCK_IN_RECENTS,
					"Lock in Recent apps",
					listOf("Open Recent apps (3-button or swipe up and hold).",
						"Long-press the Odoo Quick Capture card > tap the lock icon."),
					listOf(appDetailsIntent),
					"A locked card is not closed by 'Clear all'.",
					Importance.RECOMMENDED));
				break;

			// HUAWEI and HONOR share the AUTOSTART and LOCK_IN_RECENTS steps. The inner check
			// below adds a third step for HUAWEI alone.
			case HUAWEI:
			case HONOR:

				// Four intents: two activities in the same vendor package, then batterySaverIntent
				// and appDetailsIntent.
				steps.add(new GuideStep(
					HealthGuide.AUTOSTART,
					"App launch: manage manually",
					listOf("Settings > Battery > App launch > Odoo Quick Capture > Manage manually.",
						"Switch ON: Auto-launch, Secondary launch, Run in background."),
					listOf(vendorIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), vendorIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"), batterySaverIntent, appDetailsIntent),
					"EMUI / MagicOS close apps whose launch is managed automatically.",
					Importance.REQUIRED));

				steps.add(new GuideStep(
					HealthGuide.LOCK_IN_RECENTS,
					"Lock in Recent apps",
					listOf("Open Recent apps.",
						"Pull the Odoo Quick Capture card down to lock it."),
					listOf(appDetailsIntent),
					"Keeps the app out of 'Clear all'.",
					Importance.RECOMMENDED));

				// HONOR also reaches this case, so the family is tested again. A HONOR device gets
				// two steps here, and a HUAWEI device three.
				if(oem.family == Brand.HUAWEI) {
					// The intent list is empty because this INFO step only explains and has
					// nothing to open.
					steps.add(new GuideStep(
						HealthGuide.NO_GOOGLE_SERVICES,
						"No Google services on many Huawei phones",
						listOf("Google Tasks sign-in needs Google Play services and will not work on a phone without them.",
							"Odoo capture, the side rail and the Odoo calendar/Plan screens do not need Google."),
						emptyList(),
						"Only the optional Google Tasks feature is affected.",
						Importance.INFO));
				}
				break;

			case SAMSUNG:

				// SAMSUNG adds four steps, more than any other family. Two of them are INFO steps
				// with empty intent lists.
				steps.add(new GuideStep(
					HealthGuide.AUTOSTART,
					"Never sleeping apps / unused apps",
					listOf("Settings > Battery (or Battery and device care) > Background usage limits.",
						"Switch OFF: Put unused apps to sleep.",
						"Never sleeping apps > Add > Odoo Quick Capture."),
					listOf(vendorIntent("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"), vendorIntent("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.battery.BatteryActivity"), batterySaverIntent, appDetailsIntent),
					"One UI puts rarely opened apps to sleep, which stops the side rail.",
					Importance.REQUIRED));

				steps.add(new GuideStep(
					HealthGuide.LOCK_IN_RECENTS,
					"Keep open in Recent apps",
					listOf("Open Recent apps.",
						"Tap the app icon on the card > Keep open (or Lock this app)."),
					listOf(appDetailsIntent),
					"Prevents One UI from closing the app when memory is low.",
					Importance.RECOMMENDED));

				// Secure Folder / Dual Messenger run in a separate space; nothing to switch, only to explain.
				steps.add(new GuideStep(
					HealthGuide.SECOND_SPACE,
					"Secure Folder and Dual Messenger",
					listOf("An app inside Secure Folder or Dual Messenger lives in a separate space. Odoo Quick Capture in the main space cannot read WhatsApp inside Secure Folder / the Dual Messenger copy.",
						"Fix: install Odoo Quick Capture in the same space as the WhatsApp you want to capture, or use Share > Odoo Quick Capture from that WhatsApp."),
					emptyList(),
					"Android keeps spaces apart on purpose.",
					Importance.INFO));

				// The second SAMSUNG INFO step without intents. It is only a layout hint for the
				// Edge panel handle.
				steps.add(new GuideStep(
					HealthGuide.EDGE_PANEL,
					"Edge panel overlap",
					listOf("The Edge panel handle (right side) can sit on top of the side rail.",
						"Settings > Display > Edge panels > Handle > Off, or drag the side rail a little away from the edge."),
					emptyList(),
					"Only a hint: nothing to switch in the app.",
					Importance.INFO));
				break;

			// ASUS gets a single step, and its AUTOSTART level is RECOMMENDED, while every other
			// family's autostart step is REQUIRED.
			case ASUS:

				steps.add(new GuideStep(
					HealthGuide.AUTOSTART,
					"Auto-start manager",
					listOf("Open Mobile Manager > Autostart manager > Odoo Quick Capture > Allow."),
					listOf(vendorIntent("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"), appDetailsIntent),
					"ZenUI blocks autostart by default.",
					Importance.RECOMMENDED));
				break;

			case TRANSSION:

				// Both vendor activities live in the same package and are tried before
				// appDetailsIntent.
				steps.add(new GuideStep(
					HealthGuide.AUTOSTART,
					"Phone Master: autostart and background protection",
					listOf("Open Phone Master > Autostart / App management > Odoo Quick Capture > ON.",
						"Settings > Battery > Background app management (older: Power Marathon / Smart Panel) > no restrictions."),
					listOf(vendorIntent("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"), vendorIntent("com.transsion.phonemaster", "com.cyin.himgr.widget.activity.MainActivity"), appDetailsIntent),
					"HiOS / XOS / itel OS clean the memory aggressively.",
					Importance.REQUIRED));

				steps.add(new GuideStep(
					HealthGuide.LOCK_IN_RECENTS,
					"Lock in Recent apps",
					listOf("Open Recent apps.",
						"Tap the lock icon on the Odoo Quick Capture card."),
					listOf(appDetailsIntent),
					"Keeps the app out of 'Clear all'.",
					Importance.RECOMMENDED));
				break;

			// This group gets three steps. Its BACKGROUND_POPUP step reuses
			// overlayPermissionIntent, so the overlay screen from the first step appears a second
			// time.
			case ONEPLUS:
			case OPPO:
			case REALME:

				// Three explicit activities across two packages come before appDetailsIntent.
				steps.add(new GuideStep(
					HealthGuide.AUTOSTART,
					"Allow auto-launch / background activity",
					listOf("Settings > Apps > App management > Odoo Quick Capture > Battery usage > Allow auto launch + Allow background activity.",
						"Older ColorOS: Settings > Privacy > Permission manager > Auto-launch."),
					listOf(vendorIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"), vendorIntent("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"), vendorIntent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"), appDetailsIntent),
					"ColorOS / realme UI / OxygenOS stop apps that may not auto-launch.",
					Importance.REQUIRED));

				steps.add(new GuideStep(
					HealthGuide.BACKGROUND_POPUP,
					"Floating windows",
					listOf("Settings > Apps > App management > Odoo Quick Capture > Permissions > Floating windows (or Display over other apps) > ON."),
					listOf(overlayPermissionIntent, appDetailsIntent),
					"Some ColorOS builds list the overlay permission as 'Floating window'.",
					Importance.REQUIRED));

				steps.add(new GuideStep(
					HealthGuide.LOCK_IN_RECENTS,
					"Lock in Recent apps",
					listOf("Open Recent apps.",
						"Pull the Odoo Quick Capture card down, or tap the card menu > Lock."),
					listOf(appDetailsIntent),
					"Keeps the app out of 'Clear all'.",
					Importance.RECOMMENDED));
				break;

			case VIVO:

				steps.add(new GuideStep(
					HealthGuide.AUTOSTART,
					"Autostart",
					listOf("Settings > Apps & permissions > Permission management > Autostart (older: i Manager > App manager > Autostart).",
						"Switch Odoo Quick Capture ON."),
					listOf(vendorIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"), vendorIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"), appDetailsIntent),
					"Funtouch OS / OriginOS kill apps that cannot auto-start.",
					Importance.REQUIRED));

				// This step opens the same vendor activity as the VIVO battery intents, so that
				// screen serves both steps.
				steps.add(new GuideStep(
					HealthGuide.BACKGROUND_POPUP,
					"Background pop-up / High background power consumption",
					listOf("Settings > Battery > Background power consumption management > Odoo Quick Capture > Allow high background power consumption.",
						"Settings > Apps & permissions > Permission management > Display pop-up window while in background (when present) > ON."),
					listOf(vendorIntent("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"), appDetailsIntent),
					"vivo has a separate permission for pop-ups started from the background.",
					Importance.REQUIRED));

				steps.add(new GuideStep(
					HealthGuide.LOCK_IN_RECENTS,
					"Lock in Recent apps",
					listOf("Open Recent apps.",
						"Pull the Odoo Quick Capture card down (or tap the lock icon)."),
					listOf(appDetailsIntent),
					"Keeps the app out of 'Clear all'.",
					Importance.RECOMMENDED));
				break;

			// Any family without its own case lands here with one INFO step. It reuses the
			// LOCK_IN_RECENTS id but has no intents, and such a device gets no AUTOSTART step.
			default:

				// (Almost) stock Android: no vendor switches to explain.
				steps.add(new GuideStep(
					HealthGuide.LOCK_IN_RECENTS,
					"Recent apps",
					listOf("This phone uses (almost) stock Android: no extra autostart switch exists.",
						"If the side rail disappears after a while, check Battery > Odoo Quick Capture > Unrestricted."),
					emptyList(),
					"Nothing else to set on this brand.",
					Importance.INFO));
		}

		// ========== 5. Notifications ==========

		List<String> notification_steps;
		// API 33 is Android 13, where notifications need a runtime permission. Only the first
		// instruction line differs between the branches, and both use the same intents and level.
		if(api >= 33) {
			notification_steps = listOf("Settings > Apps > Odoo Quick Capture > Notifications > Allow notifications (Android 13+ asks once).",
				"Keep the 'Quick Capture is running' channel ON: it is what keeps the side rail alive.");
		} else {
			notification_steps = listOf("Settings > Apps > Odoo Quick Capture > Notifications > ON.",
				"Keep the 'Quick Capture is running' channel ON: it is what keeps the side rail alive.");
		}

		// notificationIntent is tried before appDetailsIntent.
		steps.add(new GuideStep(
			HealthGuide.NOTIFICATIONS,
			"Notifications",
			notification_steps,
			listOf(notificationIntent, appDetailsIntent),
			"A foreground service must show its notification; if it is blocked some brands stop the service.",
			Importance.RECOMMENDED));

		// ========== 6. Restricted Settings: for installs that are not from a store ==========

		if(api >= 33) {
			// Added only on API 33 and above, after the notifications step and before the space
			// note.
			steps.add(new GuideStep(
				HealthGuide.RESTRICTED_SETTINGS,
				"If a switch is greyed out: allow restricted settings",
				listOf("The APK was installed from a file, not from a store. Android 13+ may grey out some switches with 'Restricted setting'.",
					"Fix: Settings > Apps > Odoo Quick Capture > (3-dot menu, top right) > Allow restricted settings. Then try the switch again."),
				listOf(appDetailsIntent),
				"Android protects against sideloaded apps; the 3-dot entry only appears after you tried the switch once.",
				Importance.INFO));
		}

		// ========== note: which Android user this is ==========

		if(oem.userKind != SpaceOwner.OWNER) {
			// The title embeds userKind.label. A SAMSUNG device outside the owner space gets
			// SECOND_SPACE twice, once from the brand block and once here, so step ids in the
			// result are not guaranteed unique.
			steps.add(new GuideStep(
				HealthGuide.SECOND_SPACE,
				"This copy runs in a separate space (" + oem.userKind.label + ")",
				listOf("This copy of Odoo Quick Capture can only see apps in the same space.",
					"WhatsApp in the main space cannot be read from here, and the other way round."),
				emptyList(),
				"Android keeps spaces apart on purpose.",
				Importance.INFO));
		}

		// Returns the mutable list. For example, a XIAOMI owner on API 34 gets 8 steps: 3 core, 3
		// brand, notifications and restricted settings. A default-brand device on API 30 outside
		// the owner space gets 6: 3 core, 1 INFO, notifications and the space note.
		return steps;
	}


	/* ------------------------------------------------------------------------------------------ */
	/* helpers                                                                                    */
	/* ------------------------------------------------------------------------------------------ */

	/** An explicit vendor activity, by package and class. */
	public static IntentSpec vendorIntent(String pkg, String cls, Pair<String, String>... extras) {
		// The action is null and the component is explicit. With no extras, MapsKt.mapOf returns
		// an empty map, and for repeated keys the last pair wins.
		return new IntentSpec(null, pkg, cls, Opener.VENDOR, MapsKt.mapOf(extras));
	}

	/** A vendor screen, by its intent action. */
	public static IntentSpec actionIntent(String action, Pair<String, String>... extras) {
		// The counterpart of vendorIntent: the action is set, package and class are null, and the
		// VENDOR opener and extras are handled the same way.
		return new IntentSpec(action, null, null, Opener.VENDOR, MapsKt.mapOf(extras));
	}


}
