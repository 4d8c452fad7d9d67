/*
 * Stand-in for the Google sign-in service (Google Play services behind Credential Manager), which
 * can't run here and is not rebuilt. The app's manifest names this class as its credential
 * provider; androidx.credentials loads it when the platform's credential service is off. It
 * answers a GetGoogleIdOption from the device's Google accounts (AccountManager, type
 * "com.google") with an unsigned ID token. Compiled for tests and the start only.
 */
package androidx.credentials.playservices

import android.accounts.AccountManager
import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.ClearCredentialUnsupportedException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class CredentialProviderPlayServicesImpl(context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val names = AccountManager.get(context).getAccountsByType("com.google").map { it.name }
            .filter { option != null && (!option.filterByAuthorizedAccounts || it in signedIn) }
        if (option == null || names.isEmpty()) {
            executor.execute { callback.onError(NoCredentialException("No Google account to offer")) }
            return
        }
        val email = names.first()
        signedIn.add(email)
        val credential = GoogleIdTokenCredential.Builder()
            .setId(email)
            .setIdToken(idToken(option.serverClientId, email))
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    /** A JWT's shape, `header.payload.` in base64url, with no signature. */
    private fun idToken(audience: String, email: String): String {
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", audience)
            .put("sub", email.hashCode().toUInt().toString())
            .put("email", email)
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        return listOf(header, payload).joinToString(".", postfix = ".") {
            Base64.encodeToString(it.toString().toByteArray(), flags)
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        executor.execute { callback.onError(ClearCredentialUnsupportedException()) }
    }

    private companion object {
        /** The accounts signed in for this app in this process: what filterByAuthorizedAccounts offers. */
        val signedIn = mutableSetOf<String>()
    }
}
