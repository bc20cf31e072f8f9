/*
 * Capacitor plugin that lets the web layer read the installed version and install an update.
 * versao reads the package's version code and an optional string resource, then resolves with
 * both. instalar first checks the URL on the calling thread. A background thread then downloads
 * the APK into the cache directory and hands it to the system installer through a FileProvider
 * URI, settling the call from that thread.
 */
package app.cyrotec.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Atualizador de dentro do aplicativo.
 *
 * Dois metodos expostos para o codigo JavaScript:
 *
 * - versao(): devolve o codigo da versao instalada do aplicativo e os
 *   canais desta compilacao.
 * - instalar(url): baixa o APK pela internet e abre a tela nativa
 *   de instalacao do Android.
 */
@CapacitorPlugin(name = "Atualizador")
public class AtualizadorPlugin extends Plugin {

    // Unico servidor aceito para baixar atualizacoes, somente por https
    // e na porta padrao.
    private static final String HOST_AUTORIZADO = "atualizacoes.example";

    @PluginMethod
    public void versao(PluginCall call) {
        try {
            Context ctx = getContext();
            PackageInfo info = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            long codigo;
            // getLongVersionCode exists only from API 28 (P), so older devices read the int
            // versionCode field, widened to long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                codigo = info.getLongVersionCode();
            } else {
                codigo = info.versionCode;
            }
            // Texto do recurso opcional canais_versao; vazio se ele nao existir.
            int idCanais = ctx.getResources()
                    .getIdentifier("canais_versao", "string", ctx.getPackageName());
            JSObject resultado = new JSObject();
            resultado.put("codigo", codigo);
            resultado.put("canais", idCanais != 0 ? ctx.getString(idCanais) : "");
            call.resolve(resultado);
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null", so reject never
            // receives null.
            call.reject(String.valueOf(e.getMessage()));
        }
    }

    @PluginMethod
    public void instalar(PluginCall call) {
        // A missing url becomes the empty string, which new URL rejects, so it ends in the catch
        // below.
        final String endereco = call.getString("url", "");
        try {
            URL u = new URL(endereco);
            if (!"https".equals(u.getProtocol())
                    || !HOST_AUTORIZADO.equalsIgnoreCase(u.getHost())
                    || u.getPort() != -1) {
                call.reject("endereco do APK invalido");
                return;
            }
        } catch (Exception e) {
            call.reject("endereco do APK invalido");
            return;
        }

        // The download runs on a new thread so the plugin method returns at once; the call is
        // resolved or rejected from that thread.
        new Thread(() -> {
            HttpURLConnection cnx = null;
            try {
                Context ctx = getContext();
                // Each download reuses the same cache file name, so a new download replaces the
                // earlier file.
                File destino = new File(ctx.getCacheDir(), "atualizacao.apk");
                cnx = (HttpURLConnection) new URL(endereco).openConnection();
                cnx.setConnectTimeout(20000);
                // Redirects are not followed, so a 3xx answer fails the status check below instead
                // of leading to another address.
                cnx.setInstanceFollowRedirects(false);
                cnx.setReadTimeout(60000);
                if (cnx.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("download respondeu " + cnx.getResponseCode());
                }
                try (InputStream entrada = cnx.getInputStream();
                     FileOutputStream saida = new FileOutputStream(destino)) {
                    byte[] buffer = new byte[65536];
                    int lidos;
                    // read returns -1 at end of stream, and the loop stops on any value not above
                    // 0.
                    while ((lidos = entrada.read(buffer)) > 0) {
                        saida.write(buffer, 0, lidos);
                    }
                }

                // getUriForFile throws when no provider with this authority covers the cache path,
                // and the catch below turns that into a reject.
                Uri uriArquivo = FileProvider.getUriForFile(
                        ctx, ctx.getPackageName() + ".fileprovider", destino);
                Intent intencao = new Intent(Intent.ACTION_VIEW);
                intencao.setDataAndType(uriArquivo,
                        "application/vnd.android.package-archive");
                // NEW_TASK allows starting the installer from a non-activity context, and the read
                // grant lets it open the content URI.
                intencao.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctx.startActivity(intencao);
                // The call resolves as soon as the installer screen is launched, not when
                // installation finishes.
                call.resolve();
            } catch (Exception e) {
                call.reject(String.valueOf(e.getMessage()));
            } finally {
                // disconnect runs on both the success and failure paths.
                if (cnx != null) cnx.disconnect();
            }
        }).start();
    }
}
