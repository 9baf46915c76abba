package com.meltarix.portal.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONObject

import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the sign-in (OAuth) server, not the real service: the web login page that asks the
 * app to sign in to a brand, the code grant's authorize page and form, and the token exchange.
 * Every password is accepted; issued codes are kept in memory.
 */
class SignInStubRoute : StubRoute {

    private class Grant(val clientId: String, val redirectUri: String)

    private val codes = ConcurrentHashMap<String, Grant>()

    override fun handle(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        return when {
            url.encodedPath == "/signin/" && request.method == "GET" -> html(loginPage())
            url.encodedPath == "/signin/authorize" && request.method == "GET" -> html(
                authorizePage(
                    url.queryParameter("login_hint").orEmpty(),
                    url.queryParameter("client_id").orEmpty(),
                    url.queryParameter("redirect_uri").orEmpty()
                )
            )
            url.encodedPath == "/signin/authorize" && request.method == "POST" -> authorize(form(request))
            url.encodedPath == "/signin/token" && request.method == "POST" -> token(form(request))
            else -> null
        }
    }

    private fun authorize(form: Map<String, String>): MockResponse {
        val email = form["email"].orEmpty()
        val redirectUri = form["redirect_uri"].orEmpty()
        if (email.isEmpty() || form["password"].isNullOrEmpty() || redirectUri.isEmpty()) {
            return html(authorizePage(email, form["client_id"].orEmpty(), redirectUri), 400)
        }
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(form["client_id"].orEmpty(), redirectUri)
        // The redirect carries only the code. A state parameter sent to the authorize page is
        // neither kept in the form nor passed back, whereas an OAuth server returns it with the
        // code.
        return MockResponse().setResponseCode(302)
            .setHeader("Location", "$redirectUri?code=$code")
    }

    private fun token(form: Map<String, String>): MockResponse {
        val grant = form["code"]?.let { codes[it] }
        // A wrong grant_type gets invalid_grant here, where an OAuth server answers an unsupported
        // grant type with unsupported_grant_type.
        if (form["grant_type"] != "authorization_code" || grant == null ||
            grant.redirectUri != form["redirect_uri"] || grant.clientId != form["client_id"]
        ) {
            return json(JSONObject().put("error", "invalid_grant"), 400)
        }
        codes.remove(form["code"])
        // The token answer holds only the two tokens. It lacks the token_type that an OAuth token
        // endpoint must return, and also has no expires_in.
        return json(
            JSONObject()
                .put("access_token", UUID.randomUUID().toString())
                .put("refresh_token", UUID.randomUUID().toString())
        )
    }

    private fun form(request: RecordedRequest): Map<String, String> =
        request.body.readUtf8().split('&').filter { it.contains('=') }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun html(body: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "text/html; charset=utf-8").setBody(body)

    private fun json(body: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun loginPage() = """
        <!DOCTYPE html>
        <html><body>
        <form id="f">
          <input id="email" type="email" placeholder="Email">
          <select id="brand"><option value="webde">webde</option><option value="gmx">gmx</option><option value="gmxnet">gmxnet</option></select>
          <button type="submit">Sign in</button>
        </form>
        <p id="answer"></p>
        <script>
          var callId = 0;
          document.getElementById('f').onsubmit = function (e) {
            e.preventDefault();
            ChimeraJsInterface.postMessage(JSON.stringify({
              id: String(++callId), interface: 'WebSignIn', version: '1.0.0', method: 'openBrandSignIn',
              parameters: { eMailAddress: document.getElementById('email').value, brand: document.getElementById('brand').value }
            }));
          };
          window.addEventListener('message', function (e) {
            document.getElementById('answer').textContent = e.data.type === 'reject' ? e.data.reason : '';
          });
        </script>
        </body></html>
    """.trimIndent()

    private fun authorizePage(email: String, clientId: String, redirectUri: String) = """
        <!DOCTYPE html>
        <html><body>
        <form method="post" action="authorize">
          <input name="email" type="email" value="${escape(email)}">
          <input name="password" type="password">
          <input name="client_id" type="hidden" value="${escape(clientId)}">
          <input name="redirect_uri" type="hidden" value="${escape(redirectUri)}">
          <button type="submit">Sign in</button>
        </form>
        </body></html>
    """.trimIndent()
}
