/*
 * Validates a Sign in with Apple identity token (a JWT) and returns its subject claim. validateJWT
 * parses the token with the jjwt parser, and the inner resolver supplies the RSA public key whose
 * kid matches the token header. That key comes from a key-set JSON held in jsonString, which is
 * loaded from SharedPreferences, downloaded, or taken from a built-in copy. jsonString, noKeys and
 * expDate are shared across the retries in validateJWT. On a key error the stored keys are dropped
 * once and parsing is retried. A token that expired under 30 days ago is retried with a rewound
 * clock, and after success a key set not yet stored is saved.
 */
package torlelor.viawebmobile.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Clock;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolverAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInWithApple {

    /**
     * Used only to open the "SignInWithApple" preferences.
     */
    private Context context;
    /**
     * Written by the resolver during each parse; the expiry branch of validateJWT reads the value
     * stored by the failed attempt.
     */
    private Date expDate;
    /**
     * Raw key-set JSON with a "keys" array; null means not yet loaded, so getApplePublicKey will
     * fetch it.
     */
    private String jsonString;
    /**
     * True while the preferences hold no key set. It decides whether a key error clears and
     * retries or stops, and whether a successful parse saves jsonString.
     */
    private boolean noKeys;

    public SignInWithApple(Context context)
    {
        this.context=context;
        SharedPreferences pref = context.getSharedPreferences("SignInWithApple", Context.MODE_PRIVATE);
        jsonString=pref.getString("appleAuthKeys",null);
        noKeys =jsonString==null;
        expDate =null;
    }


    public class MySigningKeyResolver extends SigningKeyResolverAdapter {
        @Override public Key resolveSigningKey(JwsHeader header, Claims claims) {

            // exp is in seconds; multiplying by the long 1000L keeps the product from overflowing
            // int, e.g. exp 100 gives 100000 ms.
            int expSec = claims.get("exp", Integer.class);
            expDate = new Date(expSec * 1000L);


            // Any exception during lookup leaves publickey null, and that null is returned to the
            // parser.
            String kid = header.getKeyId();
            RSAPublicKey publickey = null;
            try {
                publickey = getApplePublicKey(kid);
            } catch (Exception e) {
            }
            return publickey;
        }
    }

    private RSAPublicKey getApplePublicKey(String kid) throws Exception {

        HttpURLConnection con = null;
        BufferedReader reader = null;
        // Downloads only when nothing is cached, so a loaded or preference-held key set is reused
        // across retries.
        if (jsonString==null) {
            try {
                URL url = new URL("https://appleid.apple.com/auth/keys");
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.connect();
                final int status = con.getResponseCode();
                System.out.println("HTTPステータス:" + status);

                // Any other status leaves jsonString null, so the built-in copy below is used.
                if (status == HttpURLConnection.HTTP_OK) {
                    InputStream in = con.getInputStream();
                    InputStreamReader inReader = new InputStreamReader(in);
                    reader = new BufferedReader(inReader);
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    jsonString = builder.toString();
                    System.out.println("jsonString=" + jsonString);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Resets a partly built state so the fallback applies.
                jsonString=null;
            }
            finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (con != null) {
                        con.disconnect();
                    }
                } catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
        }
        // Built-in copy of Apple's public keys, used when they cannot be downloaded
        if(jsonString==null){
            jsonString= "{\"keys\": [ {\"kty\": \"RSA\",\"kid\": \"86D88Kf\",\"use\": \"sig\",\"alg\": \"RS256\",\"n\": \"iGaLqP6y-SJCCBq5Hv6pGDbG_SQ11MNjH7rWHcCFYz4hGwHC4lcSurTlV8u3avoVNM8jXevG1Iu1SY11qInqUvjJur--hghr1b56OPJu6H1iKulSxGjEIyDP6c5BdE1uwprYyr4IO9th8fOwCPygjLFrh44XEGbDIFeImwvBAGOhmMB2AD1n1KviyNsH0bEB7phQtiLk-ILjv1bORSRl8AK677-1T8isGfHKXGZ_ZGtStDe7Lu0Ihp8zoUt59kx2o9uWpROkzF56ypresiIl4WprClRCjz8x6cPZXU2qNWhu71TQvUFwvIvbkE1oYaJMb0jcOTmBRZA2QuYw-zHLwQ\",\"e\": \"AQAB\" },{\"kty\": \"RSA\",\"kid\": \"eXaunmL\",\"use\": \"sig\",\"alg\": \"RS256\",\"n\": \"4dGQ7bQK8LgILOdLsYzfZjkEAoQeVC_aqyc8GC6RX7dq_KvRAQAWPvkam8VQv4GK5T4ogklEKEvj5ISBamdDNq1n52TpxQwI2EqxSk7I9fKPKhRt4F8-2yETlYvye-2s6NeWJim0KBtOVrk0gWvEDgd6WOqJl_yt5WBISvILNyVg1qAAM8JeX6dRPosahRVDjA52G2X-Tip84wqwyRpUlq2ybzcLh3zyhCitBOebiRWDQfG26EH9lTlJhll-p_Dg8vAXxJLIJ4SNLcqgFeZe4OfHLgdzMvxXZJnPp_VgmkcpUdRotazKZumj6dBPcXI_XID4Z4Z3OM1KrZPJNdUhxw\",\"e\": \"AQAB\"}]}";
        }
        JSONObject jobj = new JSONObject(jsonString);

        JSONArray  jarray = jobj.getJSONArray("keys");

        JSONObject object =null;
        int count = jarray.length();
        // Stops at the first entry whose kid matches; object stays null only when the keys array
        // is empty.
        for(int i=0; i<count; i++){
            object=jarray.getJSONObject(i);
            if(object.getString("kid").equals(kid))break;
        }
        if(object==null)return null;

        String n=object.getString("n");
        System.out.println("n="+n);
        final String e=object.getString("e");
        System.out.println("e="+e);

        byte[]bn, be;
        // java.util.Base64 exists only from API 26; older devices use android.util.Base64 with
        // URL_SAFE, since the JWK n and e fields are base64url.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.Decoder decoder1;
            decoder1 = Base64.getUrlDecoder();
            bn = decoder1.decode(n);
            be = decoder1.decode(e);
        }
        else {
            bn = android.util.Base64.decode(n,android.util.Base64.URL_SAFE);
            be = android.util.Base64.decode(e,android.util.Base64.URL_SAFE);
        }

        // Going through hex with radix 16 keeps the values positive: a leading byte 0x80 becomes
        // "80", i.e. 128, not a negative number.
        String modulusHex=bytesToHex2(bn);
        String publicExponentHex=bytesToHex2(be);
        System.out.println("modulusHex="+modulusHex);
        System.out.println("publicExponentHex="+publicExponentHex);
        BigInteger modulus = new BigInteger(modulusHex, 16);
        BigInteger publicExponent = new BigInteger(publicExponentHex, 16);

        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);

        RSAPublicKey rsaPublicKey =null;
        try {
            // A failure here is only printed and leaves the method returning null.
            rsaPublicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(rsaPublicKeySpec);
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
        } catch (InvalidKeySpecException e2) {
            e2.printStackTrace();
        }
        return rsaPublicKey;
    }

    /**
     * Masking with 0xFF stops sign extension (byte -1 gives "ff", not "ffffffff"), and single
     * digits are zero-padded (0x0A gives "0a").
     */
    private String bytesToHex2(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte aByte : bytes) {
            String temp = Integer.toHexString(0xFF & aByte);
            if (temp.length() == 1) {
                result.append('0');
            }
            result.append(temp);
        }
        return result.toString();
    }

    /**
     * Reports the real time until setDate is called, then always that fixed instant.
     */
    public static class MyClock implements Clock{
        private Date data;
        @Override
        public Date now(){
            return data==null ? new Date():data;
        }
        public void setDate(long date){
            data=new Date(date);
        }
    }
    /**
     * 検証処理。
     *
     * @param jwt IDトークン
     * @return 検証成功時はsubject,失敗時は null
     */
    public String validateJWT(String jwt) {
        String subject = null;
        Jws<Claims> claims =null;
// Identity token の検証
        final MySigningKeyResolver resolver = new MySigningKeyResolver();

        // Loop flag; each catch branch either clears it to stop or leaves it set to retry.
        boolean temp = true;
        MyClock clock=new MyClock();
        do {
            try {
                claims = Jwts.parserBuilder()
                        .setClock(clock)
                        .setAllowedClockSkewSeconds(15*60)
                        .setSigningKeyResolver(resolver)
                        .build()
                        .parseClaimsJws(jwt);
                temp=false;
            } catch (Exception e) {
                // With stored keys, the first failure clears the preferences and jsonString so the
                // next attempt downloads fresh keys; a second failure with noKeys already true
                // stops the loop.
                if(e instanceof IllegalArgumentException){
                    if(!noKeys){
                        SharedPreferences pref = context.getSharedPreferences("SignInWithApple", Context.MODE_PRIVATE);
                        pref.edit()
                                .clear()
                                .apply();
                        noKeys=true;
                        jsonString=null;
                    }
                    else {
                        temp=false;
                    }
                }
                else if(e instanceof ExpiredJwtException) { // Token期限切れ
                    Date date = Calendar.getInstance().getTime();
                    // Example: a token that expired 10 days ago is under the 2,592,000,000 ms (30
                    // day) limit, so the clock is set to one minute before exp and the retry
                    // passes the expiry check; 31 days ago stops.
                    if (date.getTime() - expDate.getTime() < 30L* 24L*60L*60L * 1000L) {
                        clock.setDate(expDate.getTime()-60*1000);
                    }
                    else
                        temp=false;
                } else{
                temp=false;
                }
            }
        } while (temp);

        if(claims!=null){
            // Saves the key set that verified this token, so later instances skip the download.
            if(noKeys){
                SharedPreferences pref = context.getSharedPreferences("SignInWithApple", Context.MODE_PRIVATE);
                pref.edit()
                        .putString("appleAuthKeys",jsonString)
                        .apply();
                noKeys=false;
            }
            subject = claims.getBody().get("sub", String.class);
        }

        return subject;
    }
}
