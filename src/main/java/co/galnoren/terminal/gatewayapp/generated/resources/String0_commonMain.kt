/*
 * Declares one lazily built StringResource per text key as an extension property on Res.string,
 * each pointing at a slice of the single strings.commonMain.cvr file under the MD prefix, plus a
 * function that copies all of them into a caller's map under their bare names. A property's lazy
 * block runs on its first read, and every later read returns that same object, so nothing is built
 * until some code asks for it. The collector at the end reads every property in turn, so one call
 * to it builds all of them at once. The file-wide opt-in lets these declarations use library
 * members marked InternalResourceApi without annotating each use.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package co.galnoren.terminal.gatewayapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Shared path prefix for every ResourceItem below. Each entry appends
 * values/strings.commonMain.cvr to it, so all strings here read from one file, and changing this
 * value moves every lookup at once. Being private, it is visible only to this file's declarations.
 */
private const val MD: String = "composeResources/co.galnoren.terminal.gatewayapp.generated.resources/"

/**
 * Delegating to lazy builds the StringResource on first read and caches it. Kotlin's default lazy
 * mode is synchronized, so concurrent first reads still share one instance. The delegate belongs
 * to this top-level extension property, so it is stored once for the file, not once per receiver.
 */
public val Res.string.active: StringResource by lazy { 
      // The three arguments are the id, formed as "string:" plus the key, then the key itself,
      // then the set of file variants. Keep the id and key in step with the bare key the collector
      // at the bottom uses for this entry.
      StringResource("string:active", "active", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 22),
      ))
    }

public val Res.string.add_device: StringResource by lazy { 
      StringResource("string:add_device", "add_device", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33, 34),
      ))
    }

public val Res.string.add_your_first_device: StringResource by lazy { 
      StringResource("string:add_your_first_device", "add_your_first_device", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68, 57),
      ))
    }

public val Res.string.api_key_missing: StringResource by lazy { 
      StringResource("string:api_key_missing", "api_key_missing", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126, 43),
      ))
    }

public val Res.string.api_keys_saved_successfully: StringResource by lazy { 
      StringResource("string:api_keys_saved_successfully", "api_keys_saved_successfully", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 170, 75),
      ))
    }

public val Res.string.app_logo: StringResource by lazy { 
      StringResource("string:app_logo", "app_logo", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 246, 28),
      ))
    }

public val Res.string.app_subtitle: StringResource by lazy { 
      StringResource("string:app_subtitle", "app_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 275, 48),
      ))
    }

public val Res.string.app_title: StringResource by lazy { 
      StringResource("string:app_title", "app_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 324, 29),
      ))
    }

public val Res.string.appearance: StringResource by lazy { 
      StringResource("string:appearance", "appearance", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 418, 34),
      ))
    }

public val Res.string.appearance_subtitle: StringResource by lazy { 
      StringResource("string:appearance_subtitle", "appearance_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 354, 63),
      ))
    }

public val Res.string.auth: StringResource by lazy { 
      StringResource("string:auth", "auth", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 453, 20),
      ))
    }

public val Res.string.back: StringResource by lazy { 
      StringResource("string:back", "back", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 474, 20),
      ))
    }

public val Res.string.cancel: StringResource by lazy { 
      StringResource("string:cancel", "cancel", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 495, 22),
      ))
    }

public val Res.string.card_timeout: StringResource by lazy { 
      StringResource("string:card_timeout", "card_timeout", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 518, 36),
      ))
    }

public val Res.string.check_for_updates: StringResource by lazy { 
      StringResource("string:check_for_updates", "check_for_updates", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 555, 49),
      ))
    }

public val Res.string.clear_confirmation_text: StringResource by lazy { 
      StringResource("string:clear_confirmation_text", "clear_confirmation_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 605, 127),
      ))
    }

public val Res.string.clear_confirmation_title: StringResource by lazy { 
      StringResource("string:clear_confirmation_title", "clear_confirmation_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 733, 48),
      ))
    }

public val Res.string.clear_logs: StringResource by lazy { 
      StringResource("string:clear_logs", "clear_logs", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 782, 34),
      ))
    }

public val Res.string.client_to_client: StringResource by lazy { 
      StringResource("string:client_to_client", "client_to_client", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 817, 48),
      ))
    }

public val Res.string.close_logs: StringResource by lazy { 
      StringResource("string:close_logs", "close_logs", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 866, 34),
      ))
    }

public val Res.string.confirm_live_mode_switch_message: StringResource by lazy { 
      StringResource("string:confirm_live_mode_switch_message", "confirm_live_mode_switch_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 901, 200),
      ))
    }

public val Res.string.confirm_live_mode_switch_title: StringResource by lazy { 
      StringResource("string:confirm_live_mode_switch_title", "confirm_live_mode_switch_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1102, 74),
      ))
    }

public val Res.string.confirm_test_mode_switch_message: StringResource by lazy { 
      StringResource("string:confirm_test_mode_switch_message", "confirm_test_mode_switch_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1177, 188),
      ))
    }

public val Res.string.confirm_test_mode_switch_title: StringResource by lazy { 
      StringResource("string:confirm_test_mode_switch_title", "confirm_test_mode_switch_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1366, 74),
      ))
    }

public val Res.string.confirm_update_message: StringResource by lazy { 
      StringResource("string:confirm_update_message", "confirm_update_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1441, 146),
      ))
    }

public val Res.string.confirm_update_title: StringResource by lazy { 
      StringResource("string:confirm_update_title", "confirm_update_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1588, 48),
      ))
    }

public val Res.string.connection_type: StringResource by lazy { 
      StringResource("string:connection_type", "connection_type", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1714, 43),
      ))
    }

public val Res.string.connection_type_subtitle: StringResource by lazy { 
      StringResource("string:connection_type_subtitle", "connection_type_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1637, 76),
      ))
    }

public val Res.string.data_management: StringResource by lazy { 
      StringResource("string:data_management", "data_management", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1758, 43),
      ))
    }

public val Res.string.delete: StringResource by lazy { 
      StringResource("string:delete", "delete", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2031, 22),
      ))
    }

public val Res.string.delete_confirmation_text: StringResource by lazy { 
      StringResource("string:delete_confirmation_text", "delete_confirmation_text", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1802, 132),
      ))
    }

public val Res.string.delete_confirmation_title: StringResource by lazy { 
      StringResource("string:delete_confirmation_title", "delete_confirmation_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1935, 53),
      ))
    }

public val Res.string.delete_device: StringResource by lazy { 
      StringResource("string:delete_device", "delete_device", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1989, 41),
      ))
    }

public val Res.string.device: StringResource by lazy { 
      StringResource("string:device", "device", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2333, 22),
      ))
    }

public val Res.string.device_added_successfully: StringResource by lazy { 
      StringResource("string:device_added_successfully", "device_added_successfully", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2054, 69),
      ))
    }

public val Res.string.device_deleted_successfully: StringResource by lazy { 
      StringResource("string:device_deleted_successfully", "device_deleted_successfully", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2124, 75),
      ))
    }

public val Res.string.device_edited_successfully: StringResource by lazy { 
      StringResource("string:device_edited_successfully", "device_edited_successfully", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2200, 70),
      ))
    }

public val Res.string.device_id: StringResource by lazy { 
      StringResource("string:device_id", "device_id", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2271, 33),
      ))
    }

public val Res.string.devices: StringResource by lazy { 
      StringResource("string:devices", "devices", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2305, 27),
      ))
    }

public val Res.string.downloading_update_message: StringResource by lazy { 
      StringResource("string:downloading_update_message", "downloading_update_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2356, 98),
      ))
    }

public val Res.string.downloading_update_title: StringResource by lazy { 
      StringResource("string:downloading_update_title", "downloading_update_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2455, 56),
      ))
    }

public val Res.string.edc_ip_label: StringResource by lazy { 
      StringResource("string:edc_ip_label", "edc_ip_label", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2512, 40),
      ))
    }

public val Res.string.edit: StringResource by lazy { 
      StringResource("string:edit", "edit", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2589, 20),
      ))
    }

public val Res.string.edit_device: StringResource by lazy { 
      StringResource("string:edit_device", "edit_device", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2553, 35),
      ))
    }

public val Res.string.export_config: StringResource by lazy { 
      StringResource("string:export_config", "export_config", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2685, 49),
      ))
    }

public val Res.string.export_config_subtitle: StringResource by lazy { 
      StringResource("string:export_config_subtitle", "export_config_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2610, 74),
      ))
    }

public val Res.string.force_update_title: StringResource by lazy { 
      StringResource("string:force_update_title", "force_update_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2735, 46),
      ))
    }

public val Res.string.gateway: StringResource by lazy { 
      StringResource("string:gateway", "gateway", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2833, 27),
      ))
    }

public val Res.string.gateway_ip_address: StringResource by lazy { 
      StringResource("string:gateway_ip_address", "gateway_ip_address", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2782, 50),
      ))
    }

public val Res.string.general: StringResource by lazy { 
      StringResource("string:general", "general", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2861, 27),
      ))
    }

public val Res.string.host_to_host: StringResource by lazy { 
      StringResource("string:host_to_host", "host_to_host", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2889, 36),
      ))
    }

public val Res.string.import_config: StringResource by lazy { 
      StringResource("string:import_config", "import_config", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2993, 49),
      ))
    }

public val Res.string.import_config_subtitle: StringResource by lazy { 
      StringResource("string:import_config_subtitle", "import_config_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2926, 66),
      ))
    }

public val Res.string.installing_update_message: StringResource by lazy { 
      StringResource("string:installing_update_message", "installing_update_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3043, 93),
      ))
    }

public val Res.string.installing_update_title: StringResource by lazy { 
      StringResource("string:installing_update_title", "installing_update_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3137, 55),
      ))
    }

public val Res.string.invalid_api_key: StringResource by lazy { 
      StringResource("string:invalid_api_key", "invalid_api_key", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3193, 43),
      ))
    }

public val Res.string.invalid_terminal_id_error: StringResource by lazy { 
      StringResource("string:invalid_terminal_id_error", "invalid_terminal_id_error", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3237, 121),
      ))
    }

public val Res.string.ip_address: StringResource by lazy { 
      StringResource("string:ip_address", "ip_address", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3411, 34),
      ))
    }

public val Res.string.ip_address_hint: StringResource by lazy { 
      StringResource("string:ip_address_hint", "ip_address_hint", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3359, 51),
      ))
    }

public val Res.string.later: StringResource by lazy { 
      StringResource("string:later", "later", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3446, 21),
      ))
    }

public val Res.string.level: StringResource by lazy { 
      StringResource("string:level", "level", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3468, 21),
      ))
    }

public val Res.string.loading: StringResource by lazy { 
      StringResource("string:loading", "loading", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3490, 27),
      ))
    }

public val Res.string.logs: StringResource by lazy { 
      StringResource("string:logs", "logs", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3518, 20),
      ))
    }

public val Res.string.manage_api_keys: StringResource by lazy { 
      StringResource("string:manage_api_keys", "manage_api_keys", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3620, 43),
      ))
    }

public val Res.string.manage_api_keys_subtitle: StringResource by lazy { 
      StringResource("string:manage_api_keys_subtitle", "manage_api_keys_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3539, 80),
      ))
    }

public val Res.string.message: StringResource by lazy { 
      StringResource("string:message", "message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3664, 27),
      ))
    }

public val Res.string.minutes: StringResource by lazy { 
      StringResource("string:minutes", "minutes", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3692, 27),
      ))
    }

public val Res.string.navigate: StringResource by lazy { 
      StringResource("string:navigate", "navigate", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3720, 28),
      ))
    }

public val Res.string.network: StringResource by lazy { 
      StringResource("string:network", "network", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3749, 27),
      ))
    }

public val Res.string.no_devices_found_subtitle: StringResource by lazy { 
      StringResource("string:no_devices_found_subtitle", "no_devices_found_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3777, 121),
      ))
    }

public val Res.string.no_devices_found_title: StringResource by lazy { 
      StringResource("string:no_devices_found_title", "no_devices_found_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3899, 54),
      ))
    }

public val Res.string.no_devices_message: StringResource by lazy { 
      StringResource("string:no_devices_message", "no_devices_message", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3954, 114),
      ))
    }

public val Res.string.no_devices_yet_title: StringResource by lazy { 
      StringResource("string:no_devices_yet_title", "no_devices_yet_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4069, 48),
      ))
    }

public val Res.string.ok: StringResource by lazy { 
      StringResource("string:ok", "ok", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4118, 14),
      ))
    }

public val Res.string.pending_transactions_description: StringResource by lazy { 
      StringResource("string:pending_transactions_description", "pending_transactions_description", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4133, 148),
      ))
    }

public val Res.string.pending_transactions_title: StringResource by lazy { 
      StringResource("string:pending_transactions_title", "pending_transactions_title", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4282, 62),
      ))
    }

public val Res.string.print_receipt: StringResource by lazy { 
      StringResource("string:print_receipt", "print_receipt", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4456, 41),
      ))
    }

public val Res.string.print_receipt_subtitle: StringResource by lazy { 
      StringResource("string:print_receipt_subtitle", "print_receipt_subtitle", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4345, 110),
      ))
    }

public val Res.string.proceed: StringResource by lazy { 
      StringResource("string:proceed", "proceed", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4498, 27),
      ))
    }

public val Res.string.qr_timeout: StringResource by lazy { 
      StringResource("string:qr_timeout", "qr_timeout", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4526, 34),
      ))
    }

public val Res.string.quick_tips: StringResource by lazy { 
      StringResource("string:quick_tips", "quick_tips", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4737, 34),
      ))
    }

public val Res.string.quick_tips_restart: StringResource by lazy { 
      StringResource("string:quick_tips_restart", "quick_tips_restart", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4561, 86),
      ))
    }

public val Res.string.quick_tips_test_mode: StringResource by lazy { 
      StringResource("string:quick_tips_test_mode", "quick_tips_test_mode", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4648, 88),
      ))
    }

public val Res.string.refresh: StringResource by lazy { 
      StringResource("string:refresh", "refresh", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4772, 27),
      ))
    }

public val Res.string.release_notes: StringResource by lazy { 
      StringResource("string:release_notes", "release_notes", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4800, 41),
      ))
    }

public val Res.string.restart: StringResource by lazy { 
      StringResource("string:restart", "restart", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4876, 27),
      ))
    }

public val Res.string.restart_n: StringResource by lazy { 
      StringResource("string:restart_n", "restart_n", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4842, 33),
      ))
    }

public val Res.string.retry: StringResource by lazy { 
      StringResource("string:retry", "retry", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4904, 21),
      ))
    }

public val Res.string.save: StringResource by lazy { 
      StringResource("string:save", "save", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4963, 20),
      ))
    }

public val Res.string.save_changes: StringResource by lazy { 
      StringResource("string:save_changes", "save_changes", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4926, 36),
      ))
    }

public val Res.string.search: StringResource by lazy { 
      StringResource("string:search", "search", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5075, 22),
      ))
    }

public val Res.string.search_logs: StringResource by lazy { 
      StringResource("string:search_logs", "search_logs", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4984, 39),
      ))
    }

public val Res.string.search_placeholder: StringResource by lazy { 
      StringResource("string:search_placeholder", "search_placeholder", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5024, 50),
      ))
    }

public val Res.string.security: StringResource by lazy { 
      StringResource("string:security", "security", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5098, 28),
      ))
    }

public val Res.string.server: StringResource by lazy { 
      StringResource("string:server", "server", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5127, 22),
      ))
    }

public val Res.string.service: StringResource by lazy { 
      StringResource("string:service", "service", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5230, 27),
      ))
    }

public val Res.string.service_running: StringResource by lazy { 
      StringResource("string:service_running", "service_running", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5150, 39),
      ))
    }

public val Res.string.service_stopped: StringResource by lazy { 
      StringResource("string:service_stopped", "service_stopped", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5190, 39),
      ))
    }

public val Res.string.settings: StringResource by lazy { 
      StringResource("string:settings", "settings", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5258, 28),
      ))
    }

public val Res.string.signed_and_validated: StringResource by lazy { 
      StringResource("string:signed_and_validated", "signed_and_validated", setOf(
        ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5287, 52),
      ))
    }

/**
 * The marker means callers must opt in to InternalResourceApi, and internal visibility limits
 * calls to this module.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // Puts run in alphabetical key order; whether that order survives depends on the map type the
  // caller passes.
  map.put("active", Res.string.active)
  map.put("add_device", Res.string.add_device)
  map.put("add_your_first_device", Res.string.add_your_first_device)
  map.put("api_key_missing", Res.string.api_key_missing)
  map.put("api_keys_saved_successfully", Res.string.api_keys_saved_successfully)
  map.put("app_logo", Res.string.app_logo)
  map.put("app_subtitle", Res.string.app_subtitle)
  map.put("app_title", Res.string.app_title)
  map.put("appearance", Res.string.appearance)
  map.put("appearance_subtitle", Res.string.appearance_subtitle)
  map.put("auth", Res.string.auth)
  map.put("back", Res.string.back)
  map.put("cancel", Res.string.cancel)
  map.put("card_timeout", Res.string.card_timeout)
  map.put("check_for_updates", Res.string.check_for_updates)
  map.put("clear_confirmation_text", Res.string.clear_confirmation_text)
  map.put("clear_confirmation_title", Res.string.clear_confirmation_title)
  map.put("clear_logs", Res.string.clear_logs)
  map.put("client_to_client", Res.string.client_to_client)
  map.put("close_logs", Res.string.close_logs)
  map.put("confirm_live_mode_switch_message", Res.string.confirm_live_mode_switch_message)
  map.put("confirm_live_mode_switch_title", Res.string.confirm_live_mode_switch_title)
  map.put("confirm_test_mode_switch_message", Res.string.confirm_test_mode_switch_message)
  map.put("confirm_test_mode_switch_title", Res.string.confirm_test_mode_switch_title)
  map.put("confirm_update_message", Res.string.confirm_update_message)
  map.put("confirm_update_title", Res.string.confirm_update_title)
  map.put("connection_type", Res.string.connection_type)
  map.put("connection_type_subtitle", Res.string.connection_type_subtitle)
  map.put("data_management", Res.string.data_management)
  // delete is put here in key order, even though its span at 2031 lies after delete_device's in
  // the file. The map only pairs names with objects, so file offsets play no part in this order.
  map.put("delete", Res.string.delete)
  map.put("delete_confirmation_text", Res.string.delete_confirmation_text)
  map.put("delete_confirmation_title", Res.string.delete_confirmation_title)
  map.put("delete_device", Res.string.delete_device)
  map.put("device", Res.string.device)
  map.put("device_added_successfully", Res.string.device_added_successfully)
  map.put("device_deleted_successfully", Res.string.device_deleted_successfully)
  map.put("device_edited_successfully", Res.string.device_edited_successfully)
  map.put("device_id", Res.string.device_id)
  map.put("devices", Res.string.devices)
  map.put("downloading_update_message", Res.string.downloading_update_message)
  map.put("downloading_update_title", Res.string.downloading_update_title)
  map.put("edc_ip_label", Res.string.edc_ip_label)
  map.put("edit", Res.string.edit)
  map.put("edit_device", Res.string.edit_device)
  map.put("export_config", Res.string.export_config)
  map.put("export_config_subtitle", Res.string.export_config_subtitle)
  map.put("force_update_title", Res.string.force_update_title)
  map.put("gateway", Res.string.gateway)
  map.put("gateway_ip_address", Res.string.gateway_ip_address)
  map.put("general", Res.string.general)
  map.put("host_to_host", Res.string.host_to_host)
  map.put("import_config", Res.string.import_config)
  map.put("import_config_subtitle", Res.string.import_config_subtitle)
  map.put("installing_update_message", Res.string.installing_update_message)
  map.put("installing_update_title", Res.string.installing_update_title)
  map.put("invalid_api_key", Res.string.invalid_api_key)
  map.put("invalid_terminal_id_error", Res.string.invalid_terminal_id_error)
  map.put("ip_address", Res.string.ip_address)
  map.put("ip_address_hint", Res.string.ip_address_hint)
  map.put("later", Res.string.later)
  map.put("level", Res.string.level)
  map.put("loading", Res.string.loading)
  map.put("logs", Res.string.logs)
  map.put("manage_api_keys", Res.string.manage_api_keys)
  map.put("manage_api_keys_subtitle", Res.string.manage_api_keys_subtitle)
  map.put("message", Res.string.message)
  map.put("minutes", Res.string.minutes)
  map.put("navigate", Res.string.navigate)
  map.put("network", Res.string.network)
  map.put("no_devices_found_subtitle", Res.string.no_devices_found_subtitle)
  map.put("no_devices_found_title", Res.string.no_devices_found_title)
  map.put("no_devices_message", Res.string.no_devices_message)
  map.put("no_devices_yet_title", Res.string.no_devices_yet_title)
  map.put("ok", Res.string.ok)
  map.put("pending_transactions_description", Res.string.pending_transactions_description)
  map.put("pending_transactions_title", Res.string.pending_transactions_title)
  map.put("print_receipt", Res.string.print_receipt)
  map.put("print_receipt_subtitle", Res.string.print_receipt_subtitle)
  map.put("proceed", Res.string.proceed)
  map.put("qr_timeout", Res.string.qr_timeout)
  map.put("quick_tips", Res.string.quick_tips)
  map.put("quick_tips_restart", Res.string.quick_tips_restart)
  map.put("quick_tips_test_mode", Res.string.quick_tips_test_mode)
  map.put("refresh", Res.string.refresh)
  map.put("release_notes", Res.string.release_notes)
  map.put("restart", Res.string.restart)
  // restart_n is a separate key from restart. Adding a string means adding both its property above
  // and a put here, or a lookup by name through this map will not find it.
  map.put("restart_n", Res.string.restart_n)
  map.put("retry", Res.string.retry)
  map.put("save", Res.string.save)
  map.put("save_changes", Res.string.save_changes)
  map.put("search", Res.string.search)
  map.put("search_logs", Res.string.search_logs)
  map.put("search_placeholder", Res.string.search_placeholder)
  map.put("security", Res.string.security)
  map.put("server", Res.string.server)
  map.put("service", Res.string.service)
  map.put("service_running", Res.string.service_running)
  map.put("service_stopped", Res.string.service_stopped)
  map.put("settings", Res.string.settings)
  // Last put: once this returns, the map holds one entry for each property declared above, 100 in
  // all.
  map.put("signed_and_validated", Res.string.signed_and_validated)
}
