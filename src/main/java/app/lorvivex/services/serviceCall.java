/*
 * Sends a JSON body by HTTPS POST, with Basic credentials when a user name is given, and reads the
 * reply as UTF-8 JSON. It turns the "err" field of the reply's "ret" object into a serviceResult
 * status and Spanish user message. Codes "0", "1" and "2" are checked against a signature that
 * ProcessMessage.replySignature computes over the raw reply text. Other codes get a fixed message,
 * and all except "1003" and "1005" become "1000". Most failures during the exchange become a
 * "1000" connection error, and the connection is disconnected in finally either way.
 */
package app.lorvivex.services;

import android.content.Context;
import android.util.Base64;

import app.lorvivex.model.serviceResult;
import app.lorvivex.tools.ProcessMessage;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

// invoca un servicio remoto por POST con cuerpo JSON
public class serviceCall {

    /**
     * A null usr, url or datos throws inside the try, so the caller gets the "1000" connection
     * error rather than an exception.
     */
    public static serviceResult execute(String url, String datos, String usr, String pwd, Context context) throws Exception {

        HttpsURLConnection conn = null;

        String err = "", msg = "", reply = "";
        JSONObject jsonGral = null, jsonRet = null;

        try {    // ENVIAR DATOS AL SERVIDOR

            SSLContext sc = SSLContext.getInstance("SSL");

            // Null key and trust manager arguments make the context use the platform's default
            // managers.
            sc.init(null, null, new SecureRandom());

            HostnameVerifier hv = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Hostname checking is passed straight to the default verifier, so the result
                    // is the same as not setting one.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };

            URL urlService = new URL(url);
            conn = (HttpsURLConnection) urlService.openConnection();
            conn.setHostnameVerifier(hv);
            conn.setSSLSocketFactory(sc.getSocketFactory());
            // The read timeout is 60 s and the connect timeout is 30 s.
            conn.setReadTimeout(60000 /* milliseconds */);
            conn.setConnectTimeout(30000 /* milliseconds */);
            if (!usr.isEmpty()) {
                String cred = usr + ":" + pwd;
                // For example, usr "a" and pwd "b" give "a:b", which encodes to "YTpi". NO_WRAP
                // keeps a line break out of the header value.
                conn.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(cred.getBytes(), Base64.NO_WRAP)));
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Environment", "android");

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();

            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            // getBytes uses the platform default charset, not a fixed one.
            os.write(datos.getBytes());
            os.flush();

            int responseCode = conn.getResponseCode();

            // Only 200 or codes of 400 and up fill reply. A code such as 204 or 302 leaves it
            // empty, so the parse below throws and the result is a connection error.
            if (responseCode == HttpsURLConnection.HTTP_OK || responseCode >= 400) {
                // the content encoding names a compression, not a charset; the JSON is UTF-8
                String charset = "UTF-8";
                InputStream inputStream = responseCode == HttpsURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                reply = IOUtils.toString(inputStream, charset);
            }

            jsonGral = new JSONObject(reply);

            // falla si la respuesta es más corta que la firma esperada
            reply.substring(reply.length() - 8);

            // The signature is taken over the whole raw reply string, before any field is read.
            String sign = ProcessMessage.replySignature(context, reply);

            jsonRet = jsonGral.getJSONObject("ret");
            err = jsonRet.getString("err");

            // Codes "0", "1" and "2" skip the message table and are checked against the signature
            // instead.
            if (!err.equals("1") && !err.equals("2") && !err.equals("0")) {
                switch (err) {
                    case "1001": msg = "La firma del mensaje no pudo ser verificada";
                        break;
                    case "1002": msg = "El nombre de usuario no es una dirección de correo válida";
                        break;
                    case "1003": msg = "Código de validación incorrecto";
                        break;
                    case "1004": msg = "Ya existe un usuario registrado con ese correo. Intente con uno diferente.";
                        break;
                    case "1005": msg = "Código de activación necesario";
                        break;
                    case "1006": msg = "No se pudo enviar el código de activación";
                        break;
                    case "1007": msg = "El usuario no está habilitado para usar el sistema";
                        break;
                    case "1008": msg = "Usuario ó contraseña incorrecto";
                        break;
                    case "1009": msg = "Este servicio solo está permitido para usuarios pendientes de confirmación";
                        break;
                    case "1010": msg = "Este servicio solo está permitido para usuarios registrados con la plataforma QBolá?! que no son anónimos";
                        break;
                    case "1011": msg = "El usuario no tiene permitido ver noticias publicadas para el staff";
                        break;
                    case "1014": msg = "El Anónimo ha expirado el # de descarga de noticias permitidas";
                        break;
                    default:
                        // A code shorter than four characters makes substring throw, which ends in
                        // a connection error. Unknown codes of four or more characters keep an
                        // empty message.
                        if (err.substring(0, 4).equals("mail")) msg = "Problemas en el servidor de correo";
                        break;
                }
                // Only "1003" and "1005" keep their own code, so callers can tell them apart from
                // the generic "1000".
                if (!err.equals("1005") && !err.equals("1003")) err = "1000";
            } else {
                // On a mismatch the code becomes "1000", but the parsed reply is still returned.
                if (!jsonRet.getString("sign").equals(sign)) {
                    err = "1000";
                    msg = "La firma del mensaje no pudo ser verificada";
                }
                jsonGral.toString();
                // A missing or non-object "bdy" throws here, so it is handled by the catch below.
                jsonRet.getJSONObject("bdy");
            }
        } catch (Exception e) {
            // err can only be "1" here if the reply parsed and its signature matched before a
            // later step threw. In that case the code is kept but the message is empty and there
            // is no JSON.
            if(err.equals("1")) {
                return new serviceResult(err, msg, null);
            } else
                return new serviceResult("1000", "Error de conexión", null);
        }  finally {
            if (conn != null) conn.disconnect();
        }
        // The whole parsed reply is returned, not just its "ret" object.
        return new serviceResult(err, msg, jsonGral);

    }

    /**
     * Reads with the platform default charset and adds "\n" after every line, including the last.
     * On an IOException the stack trace is printed and the text read so far is returned. The
     * stream is always closed.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb1 = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb1.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb1.toString();
    }
}
