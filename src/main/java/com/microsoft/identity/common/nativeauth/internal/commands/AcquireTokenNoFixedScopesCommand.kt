/*
 * Runs silent native-auth token acquisition by handing its parameters to the controller's
 * acquireTokenSilent and returning that result unchanged. The call is logged with the parameters'
 * correlation ID before delegation, and an info line follows it.
 */
package com.microsoft.identity.common.nativeauth.internal.commands

import com.microsoft.identity.common.java.logging.LogSession
import com.microsoft.identity.common.java.logging.Logger
import com.microsoft.identity.common.java.nativeauth.commands.parameters.AcquireTokenNoFixedScopesCommandParameters
import com.microsoft.identity.common.java.result.AcquireTokenResult
import com.microsoft.identity.common.nativeauth.internal.controllers.NativeAuthMsalController

/**
 * This command is responsible for acquiring a token silently.
 * See [NativeAuthMsalController.acquireTokenSilent].
 */
class AcquireTokenNoFixedScopesCommand(
    private val parameters: AcquireTokenNoFixedScopesCommandParameters,
    private val controller: NativeAuthMsalController,
    publicApiId: String
) : BaseNativeAuthCommand<AcquireTokenResult>(
    parameters,
    controller,
    publicApiId
) {

    override fun execute(): AcquireTokenResult {
        LogSession.logMethodCall(TAG, parameters.correlationId, "$TAG.execute")
        // Nothing is caught here, so any exception from the controller reaches the caller.
        val result = controller.acquireTokenSilent(parameters)
        // The message is a fixed string and never includes the result's contents.
        Logger.info(TAG, "Returning result: AcquireTokenResult()")
        return result
    }

    companion object {
        /**
         * The class's simple name tags both log calls.
         */
        private val TAG = AcquireTokenNoFixedScopesCommand::class.java.simpleName
    }
}
