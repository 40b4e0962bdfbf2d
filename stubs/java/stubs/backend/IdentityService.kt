// Stand-in for the backend's identity API under /api/identity and /api/person (the calls of
// com.norsarix.identity.IdentityApi): challenges, discovery, establishing a Person, linking and
// unlinking sign-in identities, revoking sessions, the profile, and Person deletion with its receipt.
// Callers are known by the sign-in provider's access token; each id_token must be an ID token that
// provider signed with the challenge's nonce. It also tells the other services who is calling.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.SecureRandom
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import stubs.Call
import stubs.auth0.Auth0Provider
import stubs.r2.ObjectStore

class IdentityService(private val provider: Auth0Provider, private val replicas: ReplicaService) {
    private class Challenge(val id: String, val nonce: String, val purpose: String?, val createdAt: Long, val expiresAt: Long)
    private class Identity(val subject: String, val email: String?)
    private class Person(val id: String, var name: String, val identities: MutableList<Identity>)
    private class Review(val id: String, val person: String, val expiresAt: Long)

    private val challenges = mutableMapOf<String, Challenge>()
    private val persons = mutableMapOf<String, Person>()
    private val deleted = mutableSetOf<String>()
    private val reviews = mutableMapOf<String, Review>()
    private val revocations = mutableMapOf<String, String>()

    /** Who calls: the signed-in identity, and the Person it belongs to (null while unbound). */
    class Caller(val subject: String, val person: String?)

    /** A failed check, answered with [status] and [code]. */
    class Refusal(val status: Int, val code: String) : Exception(code)

    /**
     * The caller of [call], checked against X-Inventor-Person; [person] requires a bound identity.
     */
    fun caller(call: Call, person: Boolean = true): Caller {
        val claims = call.bearer?.let { provider.verify(it, provider.audience) } ?: throw Refusal(401, "unauthorized")
        val subject = claims["sub"].asString
        val bound = boundTo(subject)
        val expected = call.headers["X-Inventor-Person"]
        if (expected != null && expected in deleted) throw Refusal(410, "person_deleted")
        if ((expected != null || person) && bound == null) throw Refusal(409, "identity_unbound")
        if (expected != null && expected != bound?.id) throw Refusal(409, "identity_conflict")
        return Caller(subject, bound?.id)
    }

    fun serve(call: Call): MockResponse? = try {
        route(call)
    } catch (refusal: Refusal) {
        call.json(refusal.status, """{"code":"${refusal.code}"}""")
    }

    private fun route(call: Call): MockResponse? {
        val body = if (call.body.isEmpty()) JsonObject() else JsonParser.parseString(call.body.decodeToString()).asJsonObject
        fun text(name: String): String? = body[name]?.takeUnless { it.isJsonNull }?.asString
        val route = call.segments.drop(1).joinToString("/")
        if (call.method == "POST" && route == "identity/start") return challenge(call, null)
        val caller = caller(call, person = false)
        val me = caller.person?.let(persons::getValue)
        fun mine(): Person = me ?: throw Refusal(409, "identity_unbound")
        return when {
            call.method == "POST" && route == "identity/challenge" -> challenge(call, text("purpose"))
            call.method == "POST" && route == "identity/discover" -> {
                val proof = proof(text("challenge_id"), text("id_token"), null)
                if (proof.subject != caller.subject) throw Refusal(409, "identity_conflict")
                val person = boundTo(proof.subject)
                call.json(200, JsonObject().apply {
                    add("person", person?.let(::person) ?: JsonNull.INSTANCE)
                    addProperty("link_candidate", person == null && candidate(proof.email) != null)
                    add("identity", JsonObject().apply { addProperty("issuer", provider.issuer); addProperty("subject", proof.subject) })
                }.toString())
            }
            call.method == "POST" && route == "identity/establish" -> {
                val proof = proof(text("challenge_id"), text("id_token"), "establish")
                if (proof.subject != caller.subject) throw Refusal(409, "identity_conflict")
                // A retry finds the Person it made; a known email needs the separate choice confirmed.
                val person = me ?: run {
                    if (candidate(proof.email) != null && body["acknowledge_separate"]?.asBoolean != true) throw Refusal(409, "identity_conflict")
                    val id = text("local_person_id") ?: hex(16)
                    if (id in persons || id in deleted) throw Refusal(409, "identity_conflict")
                    Person(id, proof.name, mutableListOf(Identity(proof.subject, proof.email))).also { persons[id] = it }
                }
                call.json(200, person(person).toString())
            }
            call.method == "POST" && route == "identity/link" -> {
                val challenge = text("challenge_id")
                val current = proof(challenge, text("id_token"), "link")
                val additional = proof(challenge, text("additional_id_token"), "link")
                if (caller.subject != current.subject && caller.subject != additional.subject) throw Refusal(409, "identity_conflict")
                val currentPerson = boundTo(current.subject)
                val additionalPerson = boundTo(additional.subject)
                text("expected_additional_person_id")?.let { if (it != additionalPerson?.id) throw Refusal(409, "identity_conflict") }
                // The unbound identity joins the Person of the other; two Persons never merge.
                val person = when {
                    currentPerson != null && additionalPerson != null && currentPerson !== additionalPerson -> null
                    currentPerson == null && additionalPerson != null -> additionalPerson.also { it.identities += Identity(current.subject, current.email) }
                    additionalPerson == null && currentPerson != null -> currentPerson.also { it.identities += Identity(additional.subject, additional.email) }
                    else -> currentPerson
                } ?: throw Refusal(409, "identity_conflict")
                call.json(200, person(person).toString())
            }
            call.method == "POST" && route == "identity/unlink" -> {
                val kept = proof(text("challenge_id"), text("kept_id_token"), "unlink")
                val person = mine()
                val removed = person.identities.singleOrNull { it.subject == text("remove_subject") }
                if (boundTo(kept.subject) !== person || removed == null || removed.subject == kept.subject) throw Refusal(409, "identity_conflict")
                person.identities -= removed
                provider.revoke(listOf(removed.subject))
                call.empty(204)
            }
            call.method == "POST" && route == "identity/revoke" -> {
                val challenge = text("challenge_id")
                val proof = proof(challenge, text("id_token"), "revoke")
                val person = mine()
                if (boundTo(proof.subject) !== person) throw Refusal(409, "identity_conflict")
                // Every session of the Person ends: its refresh tokens. Access tokens already issued
                // stay good until they expire ("up to 24 hours", as the app tells the person), so the
                // app can still finish the revocation with the token it started it with.
                provider.revoke(person.identities.map { it.subject })
                revocations[challenge!!] = person.id
                call.json(200, revocation(challenge, ready = false))
            }
            call.method == "POST" && call.segments.size == 4 && route.startsWith("identity/revocations/") -> {
                val id = call.segments[3]
                if (revocations[id] != mine().id) throw Refusal(404, "revocation_not_started")
                call.json(200, revocation(id, ready = true))
            }
            route == "person" && call.method == "GET" -> call.json(200, person(mine()).toString())
            route == "person" && call.method == "PATCH" -> {
                val person = mine()
                if (text("expected_person_id") != person.id) throw Refusal(409, "identity_conflict")
                person.name = checkNotNull(text("display_name"))
                call.json(200, person(person).toString())
            }
            route == "person/identities" && call.method == "GET" -> {
                val person = mine()
                call.json(200, JsonObject().apply {
                    add("person", person(person))
                    add("identities", JsonArray().apply {
                        person.identities.forEach {
                            add(JsonObject().apply {
                                addProperty("issuer", provider.issuer); addProperty("subject", it.subject)
                                addProperty("verified_email", it.email); addProperty("current", it.subject == caller.subject)
                            })
                        }
                    })
                }.toString())
            }
            call.method == "POST" && route == "person/deletion/reviews" -> {
                val challenge = challenges[text("challenge_id")]
                val proof = proof(text("challenge_id"), text("id_token"), "delete")
                val person = mine()
                if (boundTo(proof.subject) !== person || text("expected_person_id") != person.id) throw Refusal(409, "identity_conflict")
                val review = Review(hex(16), person.id, challenge!!.expiresAt).also { reviews[it.id] = it }
                call.json(200, JsonObject().apply {
                    addProperty("id", review.id); addProperty("person_id", person.id); addProperty("expires_at", review.expiresAt)
                    add("inventories", JsonArray().apply {
                        replicas.inventories(person.id).forEach { (id, name) ->
                            add(JsonObject().apply { addProperty("id", id); addProperty("name", name) })
                        }
                    })
                }.toString())
            }
            call.method == "POST" && call.segments.size == 6 && route.startsWith("person/deletion/reviews/") && call.segments[5] == "cancel" -> {
                val person = mine()
                if (text("expected_person_id") != person.id || reviews[call.segments[4]]?.person != person.id) throw Refusal(409, "identity_conflict")
                reviews -= call.segments[4]
                call.empty(204)
            }
            call.method == "POST" && route == "person/deletion" -> {
                val proof = proof(text("challenge_id"), text("id_token"), "delete")
                val person = mine()
                val review = reviews[text("review_id")]
                if (boundTo(proof.subject) !== person || text("expected_person_id") != person.id || review?.person != person.id ||
                    review.expiresAt <= System.currentTimeMillis() / 1000 || body["confirmed"]?.asBoolean != true
                ) throw Refusal(409, "identity_conflict")
                // The Person and all its cloud data go; its identities are free to sign in anew.
                reviews -= review.id
                persons -= person.id
                deleted += person.id
                provider.revoke(person.identities.map { it.subject })
                replicas.erase(person.id)
                call.json(202, """{"receipt_path":"/deletion/status#${ObjectStore.hex(ObjectStore.sha(hex(32).toByteArray()))}"}""")
            }
            else -> null
        }
    }

    private class Proof(val subject: String, val email: String?, val name: String)

    /** The identity an id_token proves for the challenge [id] of [purpose] (a sign-in challenge serves any). */
    private fun proof(id: String?, token: String?, purpose: String?): Proof {
        val challenge = challenges[id]?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 } ?: throw Refusal(401, "challenge_expired")
        if (purpose != null && challenge.purpose !in setOf(null, purpose)) throw Refusal(409, "identity_conflict")
        val claims = token?.let { provider.verify(it, provider.clientId) }
        if (claims == null || claims["nonce"]?.asString != challenge.nonce) throw Refusal(401, "invalid_proof")
        val email = claims["email"]?.takeIf { claims["email_verified"]?.asBoolean == true }?.asString
        return Proof(claims["sub"].asString, email, claims["name"]?.asString ?: email ?: "")
    }

    private fun challenge(call: Call, purpose: String?): MockResponse {
        val now = System.currentTimeMillis() / 1000
        val challenge = Challenge(hex(16), Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32)), purpose, now, now + 600)
        challenges[challenge.id] = challenge
        return call.json(200, JsonObject().apply {
            addProperty("id", challenge.id); addProperty("nonce", challenge.nonce)
            addProperty("created_at", challenge.createdAt); addProperty("expires_at", challenge.expiresAt)
        }.toString())
    }

    private fun boundTo(subject: String) = persons.values.firstOrNull { person -> person.identities.any { it.subject == subject } }
    private fun candidate(email: String?) = email?.let { persons.values.firstOrNull { p -> p.identities.any { it.email == email } } }
    private fun person(person: Person) = JsonObject().apply { addProperty("id", person.id); addProperty("display_name", person.name) }
    private fun revocation(id: String, ready: Boolean) = """{"id":"$id","ready":$ready}"""

    private companion object {
        val random = SecureRandom()
        fun bytes(count: Int) = ByteArray(count).also(random::nextBytes)
        fun hex(count: Int) = ObjectStore.hex(bytes(count))
    }
}
