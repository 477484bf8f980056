/*
 * Declares typed accessors for forty Compose string resources, each pointing at its own slice of
 * one shared strings.commonMain.cvr file. For each name, a private StringResource is built lazily
 * with an id, a key and a single ResourceItem holding an empty qualifier set, a path, an offset
 * and a size. A public extension property on Res.string returns that same instance.
 * _collectCommonMainString1Resources reads every accessor and stores it under its key, so callers
 * can find a resource by name as well as through its property, and the file-level opt-in is needed
 * because these constructors are marked InternalResourceApi.
 */
@file:OptIn(InternalResourceApi::class)

package co.galnoren.terminal.gatewayapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Path prefix shared by every ResourceItem below; it ends in a slash, so appending
 * values/strings.commonMain.cvr gives the full path, and moving the resource directory means
 * changing only this constant.
 */
private const val MD: String = "composeResources/co.galnoren.terminal.gatewayapp.generated.resources/"

/**
 * Built once, on first read, by lazy; later reads of the accessor return the same object. The id
 * is the key with string: in front, and the key matches the one used in the collector below. The
 * ResourceItem's 5340 and 29 are its offset and size in the .cvr file, so this entry spans 5340
 * through 5368, and the next one starts at 5370, leaving one position between entries.
 */
private val sortLogsDelegate: StringResource by lazy { StringResource("string:sort_logs", "sort_logs", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5340, 29))) }

/**
 * Getter without a backing field that only forwards to the lazy delegate, so no text is read here;
 * the string is loaded later through the Compose resources API from the item's path, offset and
 * size.
 */
public val Res.string.sort_logs: StringResource
    get() = sortLogsDelegate

/**
 * The same one-gap chaining holds here: 5370 plus 41 is 5411, and status_disabled begins at 5412.
 * If one entry's size changes without every later offset being shifted to match, the neighbouring
 * strings read the wrong slice.
 */
private val statusConnectingDelegate: StringResource by lazy { StringResource("string:status_connecting", "status_connecting", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5370, 41))) }

public val Res.string.status_connecting: StringResource
    get() = statusConnectingDelegate

private val statusDisabledDelegate: StringResource by lazy { StringResource("string:status_disabled", "status_disabled", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5412, 35))) }

public val Res.string.status_disabled: StringResource
    get() = statusDisabledDelegate

private val statusIdleDelegate: StringResource by lazy { StringResource("string:status_idle", "status_idle", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5448, 27))) }

public val Res.string.status_idle: StringResource
    get() = statusIdleDelegate

private val statusOnlineDelegate: StringResource by lazy { StringResource("string:status_online", "status_online", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5476, 29))) }

public val Res.string.status_online: StringResource
    get() = statusOnlineDelegate

private val statusProcessingDelegate: StringResource by lazy { StringResource("string:status_processing", "status_processing", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5506, 41))) }

public val Res.string.status_processing: StringResource
    get() = statusProcessingDelegate

private val statusUnknownDelegate: StringResource by lazy { StringResource("string:status_unknown", "status_unknown", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5548, 34))) }

public val Res.string.status_unknown: StringResource
    get() = statusUnknownDelegate

private val statusUnreachableDelegate: StringResource by lazy { StringResource("string:status_unreachable", "status_unreachable", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5583, 42))) }

public val Res.string.status_unreachable: StringResource
    get() = statusUnreachableDelegate

private val terminalIdLabelDelegate: StringResource by lazy { StringResource("string:terminal_id_label", "terminal_id_label", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5626, 45))) }

public val Res.string.terminal_id_label: StringResource
    get() = terminalIdLabelDelegate

private val testConnectionDelegate: StringResource by lazy { StringResource("string:test_connection", "test_connection", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5672, 43))) }

public val Res.string.test_connection: StringResource
    get() = testConnectionDelegate

/**
 * Offsets follow the order inside the .cvr file, not the order of declaration: test_mode_banner
 * occupies 5716 to 5783, and test_mode comes after it at 5785, even though test_mode is declared
 * first here.
 */
private val testModeDelegate: StringResource by lazy { StringResource("string:test_mode", "test_mode", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5785, 29))) }

public val Res.string.test_mode: StringResource
    get() = testModeDelegate

private val testModeBannerDelegate: StringResource by lazy { StringResource("string:test_mode_banner", "test_mode_banner", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5716, 68))) }

public val Res.string.test_mode_banner: StringResource
    get() = testModeBannerDelegate

private val timeoutInMinutesDelegate: StringResource by lazy { StringResource("string:timeout_in_minutes", "timeout_in_minutes", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5815, 54))) }

public val Res.string.timeout_in_minutes: StringResource
    get() = timeoutInMinutesDelegate

private val timestampDelegate: StringResource by lazy { StringResource("string:timestamp", "timestamp", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5870, 29))) }

public val Res.string.timestamp: StringResource
    get() = timestampDelegate

/**
 * transaction_timeout is stored last in its group: desc is at 5900, subtitle_one at 5997, and
 * subtitle_other at 6054, ending at 6111, so this entry starts at 6113.
 */
private val transactionTimeoutDelegate: StringResource by lazy { StringResource("string:transaction_timeout", "transaction_timeout", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6113, 55))) }

public val Res.string.transaction_timeout: StringResource
    get() = transactionTimeoutDelegate

private val transactionTimeoutDescDelegate: StringResource by lazy { StringResource("string:transaction_timeout_desc", "transaction_timeout_desc", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5900, 96))) }

public val Res.string.transaction_timeout_desc: StringResource
    get() = transactionTimeoutDescDelegate

/**
 * One and Other are two separate plain StringResource entries with their own offsets, not variants
 * of a single plural resource; nothing here chooses between them, so the caller must pick which
 * one to show.
 */
private val transactionTimeoutSubtitleOneDelegate: StringResource by lazy { StringResource("string:transaction_timeout_subtitle_one", "transaction_timeout_subtitle_one", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 5997, 56))) }

public val Res.string.transaction_timeout_subtitle_one: StringResource
    get() = transactionTimeoutSubtitleOneDelegate

private val transactionTimeoutSubtitleOtherDelegate: StringResource by lazy { StringResource("string:transaction_timeout_subtitle_other", "transaction_timeout_subtitle_other", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6054, 58))) }

public val Res.string.transaction_timeout_subtitle_other: StringResource
    get() = transactionTimeoutSubtitleOtherDelegate

private val upToDateMessageDelegate: StringResource by lazy { StringResource("string:up_to_date_message", "up_to_date_message", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6169, 74))) }

public val Res.string.up_to_date_message: StringResource
    get() = upToDateMessageDelegate

private val upToDateTitleDelegate: StringResource by lazy { StringResource("string:up_to_date_title", "up_to_date_title", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6244, 40))) }

public val Res.string.up_to_date_title: StringResource
    get() = upToDateTitleDelegate

private val updateAvailableBadgeDelegate: StringResource by lazy { StringResource("string:update_available_badge", "update_available_badge", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6285, 54))) }

public val Res.string.update_available_badge: StringResource
    get() = updateAvailableBadgeDelegate

private val updateAvailableMessageDelegate: StringResource by lazy { StringResource("string:update_available_message", "update_available_message", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6340, 80))) }

public val Res.string.update_available_message: StringResource
    get() = updateAvailableMessageDelegate

private val updateAvailableTitleDelegate: StringResource by lazy { StringResource("string:update_available_title", "update_available_title", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6421, 54))) }

public val Res.string.update_available_title: StringResource
    get() = updateAvailableTitleDelegate

private val updateFailedMessageDelegate: StringResource by lazy { StringResource("string:update_failed_message", "update_failed_message", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6476, 81))) }

public val Res.string.update_failed_message: StringResource
    get() = updateFailedMessageDelegate

private val updateFailedTitleDelegate: StringResource by lazy { StringResource("string:update_failed_title", "update_failed_title", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6558, 47))) }

public val Res.string.update_failed_title: StringResource
    get() = updateFailedTitleDelegate

private val updateNowDelegate: StringResource by lazy { StringResource("string:update_now", "update_now", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6606, 34))) }

public val Res.string.update_now: StringResource
    get() = updateNowDelegate

/**
 * use_system_overlay is stored after its dialog and subtitle strings: the subtitle ends at 7225,
 * so this entry begins at 7227, while its declaration comes before theirs here.
 */
private val useSystemOverlayDelegate: StringResource by lazy { StringResource("string:use_system_overlay", "use_system_overlay", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7227, 50))) }

public val Res.string.use_system_overlay: StringResource
    get() = useSystemOverlayDelegate

/**
 * The dialog strings start at 6641, directly after update_now, which ends at 6639, so they are the
 * first use_system_overlay entries in the file.
 */
private val useSystemOverlayDialogCancelDelegate: StringResource by lazy { StringResource("string:use_system_overlay_dialog_cancel", "use_system_overlay_dialog_cancel", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6641, 48))) }

public val Res.string.use_system_overlay_dialog_cancel: StringResource
    get() = useSystemOverlayDialogCancelDelegate

private val useSystemOverlayDialogConfirmDelegate: StringResource by lazy { StringResource("string:use_system_overlay_dialog_confirm", "use_system_overlay_dialog_confirm", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6690, 61))) }

public val Res.string.use_system_overlay_dialog_confirm: StringResource
    get() = useSystemOverlayDialogConfirmDelegate

/**
 * Largest slice in this group at 262 positions, from 6752 through 7013; the dialog title that
 * follows starts at 7015.
 */
private val useSystemOverlayDialogDescDelegate: StringResource by lazy { StringResource("string:use_system_overlay_dialog_desc", "use_system_overlay_dialog_desc", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 6752, 262))) }

public val Res.string.use_system_overlay_dialog_desc: StringResource
    get() = useSystemOverlayDialogDescDelegate

private val useSystemOverlayDialogTitleDelegate: StringResource by lazy { StringResource("string:use_system_overlay_dialog_title", "use_system_overlay_dialog_title", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7015, 67))) }

public val Res.string.use_system_overlay_dialog_title: StringResource
    get() = useSystemOverlayDialogTitleDelegate

private val useSystemOverlaySubtitleDelegate: StringResource by lazy { StringResource("string:use_system_overlay_subtitle", "use_system_overlay_subtitle", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7083, 143))) }

public val Res.string.use_system_overlay_subtitle: StringResource
    get() = useSystemOverlaySubtitleDelegate

private val versionDelegate: StringResource by lazy { StringResource("string:version", "version", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7278, 27))) }

public val Res.string.version: StringResource
    get() = versionDelegate

/**
 * version ends at 7304, so this entry starts at 7306 and keeps the same one-position gap as every
 * other entry.
 */
private val galnorenLogoContentDescriptionDelegate: StringResource by lazy { StringResource("string:galnoren_logo_content_description", "galnoren_logo_content_description", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7306, 55))) }

public val Res.string.galnoren_logo_content_description: StringResource
    get() = galnorenLogoContentDescriptionDelegate

private val yesClearDelegate: StringResource by lazy { StringResource("string:yes_clear", "yes_clear", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7362, 33))) }

public val Res.string.yes_clear: StringResource
    get() = yesClearDelegate

private val yesDeleteDelegate: StringResource by lazy { StringResource("string:yes_delete", "yes_delete", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7396, 34))) }

public val Res.string.yes_delete: StringResource
    get() = yesDeleteDelegate

private val closeDelegate: StringResource by lazy { StringResource("string:close", "close", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7431, 21))) }

public val Res.string.close: StringResource
    get() = closeDelegate

private val updateDelegate: StringResource by lazy { StringResource("string:update", "update", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7453, 22))) }

public val Res.string.update: StringResource
    get() = updateDelegate

/**
 * The shortest entries close the list: yes takes 15 positions at 7476, and no takes 14 at 7492, so
 * no ends at 7505, the highest offset any item here reaches.
 */
private val yesDelegate: StringResource by lazy { StringResource("string:yes", "yes", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7476, 15))) }

public val Res.string.yes: StringResource
    get() = yesDelegate

private val noDelegate: StringResource by lazy { StringResource("string:no", "no", setOf(ResourceItem(emptySet(), "${MD}values/strings.commonMain.cvr", 7492, 14))) }

public val Res.string.no: StringResource
    get() = noDelegate

/**
 * Fills the caller's mutable map in place with all forty accessors, each keyed by its short name.
 * Reading each Res.string property forces its lazy delegate to be built, so after this call every
 * StringResource in the list exists. put overwrites an existing key, so an entry already stored
 * under the same name is replaced by the one from here. Internal visibility plus the
 * InternalResourceApi marker keep this function from being called outside the module.
 */
@InternalResourceApi
internal fun _collectCommonMainString1Resources(map: MutableMap<String, StringResource>) {
  // Each map key must match the key argument of the StringResource it stores. Here both are the
  // same text as the accessor name, so looking up sort_logs returns the item at offset 5340.
  map.put("sort_logs", Res.string.sort_logs)
  map.put("status_connecting", Res.string.status_connecting)
  map.put("status_disabled", Res.string.status_disabled)
  map.put("status_idle", Res.string.status_idle)
  map.put("status_online", Res.string.status_online)
  map.put("status_processing", Res.string.status_processing)
  map.put("status_unknown", Res.string.status_unknown)
  map.put("status_unreachable", Res.string.status_unreachable)
  map.put("terminal_id_label", Res.string.terminal_id_label)
  map.put("test_connection", Res.string.test_connection)
  map.put("test_mode", Res.string.test_mode)
  map.put("test_mode_banner", Res.string.test_mode_banner)
  map.put("timeout_in_minutes", Res.string.timeout_in_minutes)
  map.put("timestamp", Res.string.timestamp)
  map.put("transaction_timeout", Res.string.transaction_timeout)
  map.put("transaction_timeout_desc", Res.string.transaction_timeout_desc)
  map.put("transaction_timeout_subtitle_one", Res.string.transaction_timeout_subtitle_one)
  map.put("transaction_timeout_subtitle_other", Res.string.transaction_timeout_subtitle_other)
  map.put("up_to_date_message", Res.string.up_to_date_message)
  map.put("up_to_date_title", Res.string.up_to_date_title)
  map.put("update_available_badge", Res.string.update_available_badge)
  map.put("update_available_message", Res.string.update_available_message)
  map.put("update_available_title", Res.string.update_available_title)
  map.put("update_failed_message", Res.string.update_failed_message)
  map.put("update_failed_title", Res.string.update_failed_title)
  map.put("update_now", Res.string.update_now)
  map.put("use_system_overlay", Res.string.use_system_overlay)
  map.put("use_system_overlay_dialog_cancel", Res.string.use_system_overlay_dialog_cancel)
  map.put("use_system_overlay_dialog_confirm", Res.string.use_system_overlay_dialog_confirm)
  map.put("use_system_overlay_dialog_desc", Res.string.use_system_overlay_dialog_desc)
  map.put("use_system_overlay_dialog_title", Res.string.use_system_overlay_dialog_title)
  map.put("use_system_overlay_subtitle", Res.string.use_system_overlay_subtitle)
  map.put("version", Res.string.version)
  map.put("galnoren_logo_content_description", Res.string.galnoren_logo_content_description)
  map.put("yes_clear", Res.string.yes_clear)
  map.put("yes_delete", Res.string.yes_delete)
  map.put("close", Res.string.close)
  map.put("update", Res.string.update)
  map.put("yes", Res.string.yes)
  // Last of the forty puts; an accessor added above must also be added to this list, or a lookup
  // by its name will not find it.
  map.put("no", Res.string.no)
}
