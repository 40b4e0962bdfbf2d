package stubs

import android.app.Activity
import android.os.Looper
import com.norsarix.identity.Auth0Android
import com.norsarix.identity.IdentityApi
import com.norsarix.identity.IdentityConfiguration
import com.norsarix.identity.SignInMethod
import com.norsarix.identity.TokenSet
import com.norsarix.storage.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The provider application the stand-ins accept. */
val auth0Configuration = IdentityConfiguration(Services.AUTH0_CLIENT_ID, Services.AUTH0_DOMAIN, Services.AUTH0_AUDIENCE)

/** Runs [login] on the main thread while the person signs in as [subject] in the "browser". */
fun <T> browse(activity: Activity, subject: String, login: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.Main).async { login() }
    val looper = shadowOf(Looper.getMainLooper())
    looper.idle()
    Services.provider.login(activity, subject)
    repeat(1000) { if (!result.isCompleted) { Thread.sleep(10); looper.idle() } }
    return runBlocking { result.await() }
}

/** Signs [subject] in with the Google connection and establishes a new cloud Person: its id and tokens. */
suspend fun cloudPerson(activity: Activity, subject: String): Pair<String, TokenSet> {
    val api = IdentityApi(Services.API_ORIGIN)
    val challenge = api.startSignIn()
    val login = browse(activity, subject) { Auth0Android(auth0Configuration).login(activity, SignInMethod.Google, challenge.nonce, true) }
    return api.establish(login.accessToken, challenge, login.idToken, false, Store.id()).id to login.tokens!!
}
