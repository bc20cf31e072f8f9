/*
 * Robolectric tests that drive the Atualizador plugin through the same JavaScript bridge the web
 * app uses, against a local HTTPS MockWebServer. Each test gets a fresh activity and server from
 * abre, and fecha shuts the server down afterwards. The helper chama posts a bridge message to the
 * androidBridge interface, then polls the main looper until the bridge evaluates JavaScript
 * carrying that call's id, and parses the reply. The tests cover the version reply, a full
 * download that opens the installer, refusal of URLs outside the expected address, and a redirect
 * being reported instead of followed.
 */
package app.cyrotec.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtualizadorPluginTest {

    private MainActivity activity;
    // Faz o papel do servidor de atualizacoes, em https na porta 443 desta maquina.
    private MockWebServer servidor;

    @Before
    public void abre() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The certificate names atualizacoes.example so that the hostname check on downloads from
        // that address succeeds; the same certificate is the server's identity and the client's
        // trusted root.
        HeldCertificate certificado = new HeldCertificate.Builder()
                .addSubjectAlternativeName("atualizacoes.example").build();
        // This sets the process-wide default for HttpsURLConnection, so any connection opened that
        // way trusts this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificado.certificate()).build().sslSocketFactory());
        servidor = new MockWebServer();
        servidor.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(certificado).build().sslSocketFactory(), false);
        // The URLs in the tests carry no port, so HTTPS falls back to 443 and the server has to
        // listen there.
        servidor.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @After
    public void fecha() throws Exception {
        servidor.shutdown();
    }

    // Chama o plugin como o JavaScript do app o faz e espera a resposta do bridge.
    private JSONObject chama(String metodo, String opcoes) throws Exception {
        // The nanoTime suffix keeps each callbackId distinct, so the polling loop matches only the
        // reply to this call.
        String id = metodo + System.nanoTime();
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + id + "\",\"pluginId\":\"Atualizador\",\"methodName\":\""
                        + metodo + "\",\"options\":" + opcoes + ",\"type\":\"message\"}");
        // The plugin may answer from another thread, so the loop keeps draining the main looper,
        // up to 200 rounds of 50 ms (about 10 seconds), before failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(id)) {
                // This keeps the text between the first '(' and the final character, which is the
                // JSON argument when the evaluated script has the form f({...}).
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("sem resposta de " + metodo);
    }

    @Test
    public void versaoDevolveOCodigoDoManifestoESemCanais() throws Exception {
        JSONObject resposta = chama("versao", "{}");
        assertEquals(true, resposta.getBoolean("success"));
        assertEquals(7, resposta.getJSONObject("data").getLong("codigo"));
        assertEquals("", resposta.getJSONObject("data").getString("canais"));
    }

    @Test
    public void instalarBaixaOApkEAbreOInstalador() throws Exception {
        byte[] apk = {0x50, 0x4b, 3, 4, 1, 2, 3};
        servidor.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        JSONObject resposta = chama("instalar", "{\"url\":\"https://atualizacoes.example/app.apk\"}");
        assertEquals(resposta.toString(), true, resposta.getBoolean("success"));
        assertArrayEquals(apk, Files.readAllBytes(
                new File(activity.getCacheDir(), "atualizacao.apk").toPath()));
        Intent intencao = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intencao.getAction());
        assertEquals("content://app.cyrotec.tracking.fileprovider/cache/atualizacao.apk",
                intencao.getDataString());
        assertEquals("application/vnd.android.package-archive", intencao.getType());
        // Both flags must be present and no others, because getFlags is compared with their exact
        // combination.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION,
                intencao.getFlags());
    }

    @Test
    public void instalarRecusaEnderecosForaDoServidor() throws Exception {
        // The refused cases are plain http, another host, an explicit :443 port and an empty
        // string.
        for (String url : new String[] {"http://atualizacoes.example/app.apk",
                "https://outro.example/app.apk", "https://atualizacoes.example:443/app.apk", ""}) {
            JSONObject resposta = chama("instalar", "{\"url\":\"" + url + "\"}");
            assertEquals(url, "endereco do APK invalido", resposta.getJSONObject("error").getString("message"));
        }
        // A count of zero shows that each refusal happens before any request reaches the server.
        assertEquals(0, servidor.getRequestCount());
    }

    @Test
    public void instalarNaoSegueRedirecionamento() throws Exception {
        servidor.enqueue(new MockResponse().setResponseCode(302)
                .setHeader("Location", "https://outro.example/app.apk"));
        JSONObject resposta = chama("instalar", "{\"url\":\"https://atualizacoes.example/app.apk\"}");
        // The 302 is reported as the error message, and no installer activity is started.
        assertEquals("download respondeu 302", resposta.getJSONObject("error").getString("message"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
