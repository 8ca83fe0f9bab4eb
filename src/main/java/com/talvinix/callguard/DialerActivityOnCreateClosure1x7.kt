/*
 * Turns a large set of activity-owned Compose state holders, lambdas and result launchers into a
 * single call of PhoneAppScreen. Nearly every input comes in through the constructor. On each run,
 * invoke reads the current value of each state holder and passes plain values down to the screen.
 * User actions travel back up through small callback objects built from those same holders,
 * lambdas and launchers. Because the values are read during composition, a write to any holder
 * read here makes Compose run invoke again, while the two plain Int fields stay fixed for the life
 * of an instance.
 */
package com.talvinix.callguard

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.talvinix.callguard.data.auth.CallGuardAccountSnapshot
import com.talvinix.callguard.data.character.CallGuardAiCharacters
import com.talvinix.callguard.data.contacts.ContactsRepository
import com.talvinix.callguard.data.handoff.AiCallSummaryRecord
import com.talvinix.callguard.data.screening.CallEvent
import com.talvinix.callguard.data.voicemail.AiVoicemailCarrier
import com.talvinix.callguard.telecom.ActiveCallUiState
import com.talvinix.callguard.ui.looks.CallGuardLooks
import com.google.android.gms.auth.api.signin.GoogleSignInClient

        // Hosts the phone app screen and wires the activity's state and callbacks into it.
        internal class DialerActivityOnCreateClosure1x7(
            private val handleTabSelection: (PhoneTab) -> Unit,
            private val dialerActivity: DialerActivity,
            private val dialedNumber: MutableState<String>,
            private val attemptPlaceCall: (String) -> Unit,
            private val signOutOfCallGuard: (String) -> Unit,
            private val refreshLiveAccount: () -> Any,
            private val generateIncomingCallBackground: () -> Any,
            private val clearIncomingCallBackground: () -> Any,
            private val startAiVoicemailCarrierDetectionFlow: (Boolean) -> Unit,
            private val completeAiVoicemailCarrierSetup: (AiVoicemailCarrier) -> Unit,
            private val isAiVoicemailSetupFlowOpen: MutableState<Boolean>,
            private val showAiVoicemailCarrierChooser: MutableState<Boolean>,
            private val aiVoicemailSetupStatusMessage: MutableState<String?>,
            private val showAiVoicemailSetupResultDialog: MutableState<Boolean>,
            private val contactQuery: MutableState<String>,
            private val selectedTab: MutableState<PhoneTab>,
            private val unseenRecentCount: Int,
            private val refreshRecentSummaries: () -> Unit,
            private val startAiCallbackFromSummary: (AiCallSummaryRecord) -> Unit,
            private val requestedSummaryOpenToken: Int,
            private val activeCallState: State<ActiveCallUiState>,
            private val focusManager: FocusManager,
            private val keyboardController: SoftwareKeyboardController?,
            private val createContactLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
            private val isLaunchingContactEditor: MutableState<Boolean>,
            private val defaultDialerRoleGranted: MutableState<Boolean>,
            private val callScreeningRoleGranted: MutableState<Boolean>,
            private val contactsPermissionGranted: MutableState<Boolean>,
            private val notificationsPermissionGranted: MutableState<Boolean>,
            private val callPhonePermissionGranted: MutableState<Boolean>,
            private val aiAssistEnabled: MutableState<Boolean>,
            private val selectedAiCharacterId: MutableState<String>,
            private val selectedUiLookId: MutableState<String>,
            private val incomingCallBackgroundPrompt: MutableState<String>,
            private val incomingCallBackgroundUpdatedAt: MutableState<String>,
            private val incomingCallBackgroundImagePath: MutableState<String>,
            private val isIncomingCallBackgroundGenerationInProgress: MutableState<Boolean>,
            private val incomingCallBackgroundStatusMessage: MutableState<String>,
            private val signedInEmail: MutableState<String?>,
            private val liveCredits: MutableState<Int>,
            private val isAccountSyncInProgress: MutableState<Boolean>,
            private val accountStatusMessage: MutableState<String?>,
            private val accountSnapshot: MutableState<CallGuardAccountSnapshot?>,
            private val selectedAiVoicemailCarrierId: MutableState<String>,
            private val aiVoicemailCarrierVerified: MutableState<Boolean>,
            private val isDetectingAiVoicemailCarrier: MutableState<Boolean>,
            private val detectedAiVoicemailCarrierId: MutableState<String?>,
            private val googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
            private val googleSignInClient: GoogleSignInClient,
            private val app: CallGuardApplication,
            private val defaultDialerRoleLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
            private val callScreeningRoleLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
            private val contactsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
            private val notificationsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
            private val callPhonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
            private val contacts: MutableState<List<ContactsRepository.PhoneContact>>,
            private val contactsLoading: MutableState<Boolean>,
            private val recentEvents: State<List<CallEvent>>,
            private val recentSummaries: MutableState<List<AiCallSummaryRecord>>,
            private val summariesLoading: MutableState<Boolean>,
            private val summariesStatusMessage: MutableState<String?>,
            private val activeSummaryActionHandoffId: MutableState<String?>,
            private val requestedSummaryHandoffIdForRecents: MutableState<String?>
        ) {

            // Declared as a composable operator, so an instance is called as instance() and only
            // from inside a composition; every remember below is tied to that call site.
            @Composable
            operator fun invoke() {
                    // Callbacks reach the screen in four forms. Some are wrapped in remember, so
                    // they keep the same instance for as long as their keys stay equal between
                    // runs. Some, such as the contact, sign-in, settings, role and permission
                    // callbacks, are constructed fresh on every run, so the screen receives a new
                    // object each time. handleTabSelection, refreshRecentSummaries and
                    // startAiCallbackFromSummary are passed through unchanged.
                    // onOpenVoicemailSetup takes a single object with no arguments. hasAdminAccess
                    // is always false here.
                    PhoneAppScreen(
                        selectedTab = selectedTab.value,
                        onTabSelected = handleTabSelection,
                        activeCallVisible = activeCallState.value.isVisible,
                        onReturnToCall = remember(dialerActivity) {
                            // Keyed only on the activity, so this callback is built once per
                            // activity instance. Whether the screen is told a call is visible
                            // comes separately, from isVisible of the ActiveCallUiState read on
                            // this run.
                            DialerActivityOnCreateClosure1x7x1x1(dialerActivity)
                        },
                        dialedNumber = dialedNumber.value,
                        onDialPadDigit = remember(dialedNumber) {
                            // The key and the argument are the dialedNumber holder itself, not its
                            // string. A holder keeps its identity when its value is written, so
                            // typing digits does not rebuild this callback or the delete callback.
                            DialerActivityOnCreateClosure1x7x2x1(dialedNumber)
                        },
                        onDeleteLastDigit = remember(dialedNumber) {
                            // Receives the same dialedNumber holder as the digit callback, so both
                            // work on one shared string; the dialedNumber value passed to the
                            // screen above is read from that holder on this run.
                            DialerActivityOnCreateClosure1x7x3x1(dialedNumber)
                        },
                        onRequestCallDialed = remember(attemptPlaceCall, dialedNumber) {
                            // Rebuilt if either the attemptPlaceCall lambda or the number holder
                            // changes. attemptPlaceCall is also handed to the contact and
                            // call-back callbacks below, so all three call paths share one
                            // function and are rebuilt together when the activity supplies a new
                            // one.
                            DialerActivityOnCreateClosure1x7x4x1(attemptPlaceCall, dialedNumber)
                        },
                        onCreateContact = DialerActivityOnCreateClosure1x7x5(
                            focusManager,
                            keyboardController,
                            createContactLauncher,
                            dialerActivity,
                            isLaunchingContactEditor,
                            dialedNumber
                        ),
                        dialerRoleGranted = defaultDialerRoleGranted.value,
                        callScreeningRoleGranted = callScreeningRoleGranted.value,
                        contactsPermissionGranted = contactsPermissionGranted.value,
                        notificationsPermissionGranted = notificationsPermissionGranted.value,
                        callPhonePermissionGranted = callPhonePermissionGranted.value,
                        aiAssistEnabled = aiAssistEnabled.value,
                        selectedAiCharacter = CallGuardAiCharacters.findById(selectedAiCharacterId.value),
                        availableAiCharacters = CallGuardAiCharacters.all,
                        selectedUiLookId = selectedUiLookId.value,
                        availableUiLooks = CallGuardLooks.all,
                        incomingCallBackgroundPrompt = incomingCallBackgroundPrompt.value,
                        incomingCallBackgroundUpdatedAt = incomingCallBackgroundUpdatedAt.value,
                        incomingCallBackgroundImagePath = incomingCallBackgroundImagePath.value,
                        incomingCallBackgroundGenerationInProgress = isIncomingCallBackgroundGenerationInProgress.value,
                        incomingCallBackgroundStatusMessage = incomingCallBackgroundStatusMessage.value,
                        signedInEmail = signedInEmail.value,
                        availableCredits = liveCredits.value,
                        accountSyncInProgress = isAccountSyncInProgress.value,
                        accountStatusMessage = accountStatusMessage.value,
                        hasAdminAccess = false,
                        canOpenAccountPage = accountSnapshot.value?.links?.accountUrl.isNullOrBlank().not(),
                        canOpenTopUpFlow = accountSnapshot.value?.links?.topUpUrl.isNullOrBlank().not(),
                        accountVoicemailRouting = accountSnapshot.value?.voicemailRouting,
                        aiVoicemailCarrier = AiVoicemailCarrier.fromId(selectedAiVoicemailCarrierId.value),
                        aiVoicemailCarrierVerified = aiVoicemailCarrierVerified.value,
                        aiVoicemailSetupFlowOpen = isAiVoicemailSetupFlowOpen.value,
                        aiVoicemailCarrierDetectionInProgress = isDetectingAiVoicemailCarrier.value,
                        detectedAiVoicemailCarrier = AiVoicemailCarrier.fromId(detectedAiVoicemailCarrierId.value),
                        showAiVoicemailCarrierChooser = showAiVoicemailCarrierChooser.value,
                        aiVoicemailSetupStatusMessage = aiVoicemailSetupStatusMessage.value,
                        showAiVoicemailSetupResultDialog = showAiVoicemailSetupResultDialog.value,
                        onSignInWithGoogle = DialerActivityOnCreateClosure1x7x6(
                            googleSignInLauncher,
                            googleSignInClient,
                            isAccountSyncInProgress
                        ),
                        onSignOutOfCallGuard = remember(signOutOfCallGuard) {
                            // Keyed on the sign-out lambda alone. The Google sign-in callback just
                            // above is instead rebuilt every run from the sign-in launcher, the
                            // client and the isAccountSyncInProgress holder.
                            DialerActivityOnCreateClosure1x7x7x1(signOutOfCallGuard)
                        },
                        onRefreshAccount = remember(refreshLiveAccount) {
                            // refreshLiveAccount is typed to return Any, as are the two background
                            // lambdas further down, and the result is not used by this class.
                            DialerActivityOnCreateClosure1x7x8x1(refreshLiveAccount)
                        },
                        onOpenAccountUrl = remember(dialerActivity) {
                            // Keyed only on the activity but also given the accountSnapshot
                            // holder, whose identity does not change when a new snapshot is
                            // stored. canOpenAccountPage is true only when the snapshot, its links
                            // and accountUrl are all present and the URL is not blank. For
                            // example, a null snapshot gives null, then isNullOrBlank is true, so
                            // the flag is false; an accountUrl of "  " gives false as well.
                            DialerActivityOnCreateClosure1x7x9x1(dialerActivity, accountSnapshot)
                        },
                        onOpenTopUpUrl = remember(dialerActivity) {
                            // Same pattern as the account page: canOpenTopUpFlow is true only for
                            // a non-blank topUpUrl in a non-null snapshot, and this callback holds
                            // the snapshot holder so it is not rebuilt when the snapshot changes.
                            DialerActivityOnCreateClosure1x7x10x1(dialerActivity, accountSnapshot)
                        },
                        onOpenVoicemailSetup = DialerActivityOnCreateClosure1x7x11,
                        onAiAssistChanged = DialerActivityOnCreateClosure1x7x12(app, aiAssistEnabled),
                        onAiCharacterSelected = DialerActivityOnCreateClosure1x7x13(app, selectedAiCharacterId),
                        onUiLookSelected = DialerActivityOnCreateClosure1x7x14(app, selectedUiLookId),
                        onIncomingCallBackgroundPromptChanged = DialerActivityOnCreateClosure1x7x15(
                            app,
                            incomingCallBackgroundPrompt
                        ),
                        onGenerateIncomingCallBackground = remember(generateIncomingCallBackground) {
                            // The prompt-change callback above is rebuilt every run with app and
                            // the prompt holder. Generation itself goes through this remembered
                            // wrapper, and the screen sees progress through the
                            // isIncomingCallBackgroundGenerationInProgress value read earlier.
                            DialerActivityOnCreateClosure1x7x16x1(generateIncomingCallBackground)
                        },
                        onClearIncomingCallBackground = remember(clearIncomingCallBackground) {
                            // Rebuilt only when a different clearIncomingCallBackground lambda is
                            // supplied.
                            DialerActivityOnCreateClosure1x7x17x1(clearIncomingCallBackground)
                        },
                        onAiVoicemailCarrierSelected = DialerActivityOnCreateClosure1x7x18(
                            app,
                            selectedAiVoicemailCarrierId,
                            aiVoicemailCarrierVerified,
                            isAiVoicemailSetupFlowOpen,
                            showAiVoicemailCarrierChooser,
                            detectedAiVoicemailCarrierId,
                            aiVoicemailSetupStatusMessage
                        ),
                        onStartAiVoicemailCarrierDetection = remember(startAiVoicemailCarrierDetectionFlow) {
                            // Both this callback and the reset callback below wrap
                            // startAiVoicemailCarrierDetectionFlow, which takes a Boolean. A new
                            // lambda from the activity therefore rebuilds both. The manual
                            // carrier-selection callback above is rebuilt every run with app and
                            // six voicemail holders.
                            DialerActivityOnCreateClosure1x7x19x1(startAiVoicemailCarrierDetectionFlow)
                        },
                        onUseDetectedAiVoicemailCarrier = remember(completeAiVoicemailCarrierSetup) {
                            // Both this callback and the enable-routing callback wrap
                            // completeAiVoicemailCarrierSetup, which takes an AiVoicemailCarrier.
                            // For display, the detected carrier is resolved on each run through
                            // AiVoicemailCarrier.fromId from the nullable detected id.
                            DialerActivityOnCreateClosure1x7x20x1(completeAiVoicemailCarrierSetup)
                        },
                        onChooseAiVoicemailCarrierManually = remember(
                            isAiVoicemailSetupFlowOpen,
                            showAiVoicemailCarrierChooser,
                            aiVoicemailSetupStatusMessage
                        ) {
                            // All three keys are state holders, so they compare equal across runs
                            // and this instance is kept until a different holder is passed. It
                            // receives the holders themselves rather than their current values.
                            DialerActivityOnCreateClosure1x7x21x1(
                                isAiVoicemailSetupFlowOpen,
                                showAiVoicemailCarrierChooser,
                                aiVoicemailSetupStatusMessage
                            )
                        },
                        onResetAiVoicemailCarrierSetup = remember(startAiVoicemailCarrierDetectionFlow) {
                            // Shares its wrapped function with the detection callback above.
                            DialerActivityOnCreateClosure1x7x22x1(startAiVoicemailCarrierDetectionFlow)
                        },
                        onEnableAiVoicemailCarrierRouting = remember(completeAiVoicemailCarrierSetup) {
                            // Shares its wrapped function with the use-detected-carrier callback
                            // above.
                            DialerActivityOnCreateClosure1x7x23x1(completeAiVoicemailCarrierSetup)
                        },
                        onDisableAiVoicemailCarrierRouting = remember(dialerActivity) {
                            // Keyed only on the activity, yet it is given the dialer-role and
                            // call-phone holders. Their later values are therefore read from the
                            // same holders without rebuilding this instance.
                            DialerActivityOnCreateClosure1x7x24x1(
                                dialerActivity,
                                defaultDialerRoleGranted,
                                callPhonePermissionGranted
                            )
                        },
                        onAiVoicemailSetupResult = DialerActivityOnCreateClosure1x7x25(
                            app,
                            showAiVoicemailSetupResultDialog,
                            aiVoicemailCarrierVerified,
                            isAiVoicemailSetupFlowOpen,
                            selectedAiVoicemailCarrierId,
                            aiVoicemailSetupStatusMessage
                        ),
                        onDismissAiVoicemailSetupResultDialog = remember(showAiVoicemailSetupResultDialog) {
                            // The result callback above is rebuilt every run with app and five
                            // voicemail holders, and this dismiss callback is kept while the
                            // dialog holder stays the same. The role requests below pair the
                            // activity with a role launcher, and each permission request gets only
                            // its own launcher.
                            DialerActivityOnCreateClosure1x7x26x1(showAiVoicemailSetupResultDialog)
                        },
                        onRequestDialerRole = DialerActivityOnCreateClosure1x7x27(
                            dialerActivity,
                            defaultDialerRoleLauncher
                        ),
                        onRequestCallScreeningRole = DialerActivityOnCreateClosure1x7x28(
                            dialerActivity,
                            callScreeningRoleLauncher
                        ),
                        onRequestContactsPermission = DialerActivityOnCreateClosure1x7x29(contactsPermissionLauncher),
                        onRequestNotificationPermission = DialerActivityOnCreateClosure1x7x30(
                            notificationsPermissionLauncher
                        ),
                        onRequestCallPhonePermission = DialerActivityOnCreateClosure1x7x31(callPhonePermissionLauncher),
                        contactQuery = contactQuery.value,
                        onContactQueryChange = remember(contactQuery) {
                            // Receives the query holder, while the query text passed just above is
                            // read from that holder on this run.
                            DialerActivityOnCreateClosure1x7x32x1(contactQuery)
                        },
                        contacts = contacts.value,
                        contactsLoading = contactsLoading.value,
                        onCallContact = remember(attemptPlaceCall) {
                            // Places a call for a contact through the shared attemptPlaceCall, and
                            // is kept while that lambda stays the same.
                            DialerActivityOnCreateClosure1x7x33x1(attemptPlaceCall)
                        },
                        onDialFromHistory = remember(dialedNumber, selectedTab) {
                            // Rebuilt only when a different number or tab holder is passed. It
                            // receives both holders rather than their values.
                            DialerActivityOnCreateClosure1x7x34x1(dialedNumber, selectedTab)
                        },
                        onOpenSystemContacts = remember(dialerActivity) {
                            // Keyed only on the activity, which is its only input.
                            DialerActivityOnCreateClosure1x7x35x1(dialerActivity)
                        },
                        recentItems = recentEvents.value,
                        recentSummaries = recentSummaries.value,
                        recentSummariesLoading = summariesLoading.value,
                        recentSummariesStatusMessage = summariesStatusMessage.value,
                        recentUnseenCount = unseenRecentCount,
                        onCallBack = remember(attemptPlaceCall) {
                            // Shares attemptPlaceCall with the dial-pad and contact paths. Below,
                            // recentUnseenCount and requestedSummaryOpenToken come from plain Int
                            // fields fixed at construction, so only a new instance can change
                            // them. The handoff ids, by contrast, are read from their holders on
                            // each run.
                            DialerActivityOnCreateClosure1x7x36x1(attemptPlaceCall)
                        },
                        onRefreshRecentSummaries = refreshRecentSummaries,
                        onStartAiCallbackFromSummary = startAiCallbackFromSummary,
                        aiCallbackInProgressHandoffId = activeSummaryActionHandoffId.value,
                        requestedSummaryHandoffId = requestedSummaryHandoffIdForRecents.value,
                        requestedSummaryOpenToken = requestedSummaryOpenToken
                    )
            }

        }
