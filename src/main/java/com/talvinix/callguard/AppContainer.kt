/*
 * Builds one instance of each preferences, account, contacts, call-event and AI handoff object
 * from the Application and hands the same appPreferences, authRepository and aiHandoffRepository
 * instances to every object that needs them, so they share one copy each. Properties initialize
 * top to bottom, so each dependency must stay declared above its consumers.
 */
package com.talvinix.callguard

import android.app.Application
import com.talvinix.callguard.data.auth.CallGuardAccountRepository
import com.talvinix.callguard.data.auth.PreferencesAuthRepository
import com.talvinix.callguard.data.background.IncomingCallBackgroundRepository
import com.talvinix.callguard.data.contacts.ContactsRepository
import com.talvinix.callguard.data.credits.PreferencesCreditRepository
import com.talvinix.callguard.data.handoff.AiHandoffRepository
import com.talvinix.callguard.data.handoff.AiUsageMeteringManager
import com.talvinix.callguard.data.handoff.CallbackCandidatePoller
import com.talvinix.callguard.data.prefs.AppPreferences
import com.talvinix.callguard.data.screening.CallEventStore

class AppContainer(application: Application) {
    val appPreferences = AppPreferences(application)
    val authRepository = PreferencesAuthRepository(application)
    val creditRepository = PreferencesCreditRepository(application)
    /**
     * Reads from the same appPreferences instance declared above rather than its own copy.
     */
    val accountRepository = CallGuardAccountRepository(appPreferences)
    val incomingCallBackgroundRepository = IncomingCallBackgroundRepository(
        context = application,
        appPreferences = appPreferences,
        authRepository = authRepository,
    )
    val contactsRepository = ContactsRepository(application)
    val callEventStore = CallEventStore(application)
    val aiHandoffRepository = AiHandoffRepository(
        appPreferences = appPreferences,
        authRepository = authRepository,
    )
    /**
     * Depends on creditRepository and aiHandoffRepository, so it must stay below both.
     */
    val aiUsageMeteringManager = AiUsageMeteringManager(
        creditRepository = creditRepository,
        aiHandoffRepository = aiHandoffRepository,
    )
    /**
     * Receives the Application as its applicationContext and shares the three instances above.
     */
    val callbackCandidatePoller = CallbackCandidatePoller(
        applicationContext = application,
        appPreferences = appPreferences,
        authRepository = authRepository,
        aiHandoffRepository = aiHandoffRepository,
    )
}
