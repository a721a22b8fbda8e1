package de.brilaro.cewesofort.sendevorgang;

import android.content.Context;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import de.brilaro.cewesofort.Order;
import de.brilaro.cewesofort.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enthält die Methoden für die Kommunikaktion mit dem DFM.
 *
 * Ruft die Methoden zum hochladen der Bilder in der Reihenfolge des Arraylistendurchlaufs auf.
 * Zum anfrangen muss mindestens ein Objekt der {@link Order} Klasse in der ArrayListe enthalten sein.
 * Die Reihenfolge ist dann:
 * 1) Version vom DFM abfragen, die mindesetns 2.0 entspricht. Dann wird mit 2) fortgefahren. Ansonsten bricht die Methode hier ab.
 * 2) Produkte vom DFM abfragen. Es müssen genau drei Produkte mit den Formaten 10x15, 13x18 und 15x20 gefunden werden,
 *    sonst wird hier abgebrochen. Wenn alles passt, wird in 3) fortgefahren.
 * 3) Session wird auf DFM erstellt. Ist die Session auf dem Bestellvoerang nicht leer, wird in 4) fortgefahren. Ansonsten wird abgebrochen.
 * 4) Die Bilder aus der Arrayliste mit den Objekten der Klasse Order werden nacheinander hochgeladen.
 * 5) Die Bestellung wird übermittelt. Ist der Statuscode 200, wird der Abschluss der Übertragung gemeldet.
 * Bei einem Abbruch wird die erstellte Session wieder gelöscht.
 *
 */
public class SofortAPI extends AsyncTask<MyTaskParams, Integer, String[]> {
    private final String LOG_TAG = SofortAPI.class.getSimpleName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private boolean m_AllesOk = true;
    private static final String KEYSTORE_TYPE = "BKS";

    private String mDfmHost;
    private String mBirdName;
    private String appName;
    private String appVersion;
    private double mVersion;
    private Context mContext;
    private ClassCommuniFindServiceSendenAnFoto classCommunicatior;  //Reference to Interface für Kommunikation.


    private OkHttpClient okHttpClient;
    private String mSession = "";
    private ArrayList<Order> mImages;  //Für Bilderliste, die Uploaded werden soll
    private int imageIndex;
    private ArrayList<String> mProducts;  //Für finale Produktliste

    public void setup(Context con, String mHost, String appVersion, String appName,String birdName,  ArrayList<Order> oImages) {
        if(!mHost.isEmpty() && !appVersion.isEmpty() && !appName.isEmpty()&& !birdName.isEmpty()) {
            mBirdName = birdName;
            mDfmHost = mHost;  //Für DFM Requests
            this.appVersion = appVersion;    //Für DFM Requests
            this.appName = appName;        //Für DFM Requests
            mContext = con;
            try {
                classCommunicatior = (ClassCommuniFindServiceSendenAnFoto) mContext;
            }catch(Exception e){}
            mImages = oImages; //Für Bilderliste, die Uploaded werden soll
            imageIndex = 0;   //Index der Bilderliste.
            mProducts = new ArrayList<>();  //Für finale Produktliste


            try{
                if(m_AllesOk){
                    initSSL();
                }else{
                    cancelWithError("Fehler mit Zertifikat");
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            cancelWithError("Leerer Parameter in Setup");
        }
    }

    @Override
    protected String[] doInBackground(MyTaskParams... params) {
        if (params[0].orders.size() > 0) {
            //Start der bildtechnischen und HTTP-technischen Verarbeitung.
            setup(params[0].mContext, params[0].mDfmHost, params[0].appVersion, params[0].appName, params[0].mBirdName, params[0].orders);

            if (m_AllesOk) {
                startTransfer();
            }
        }
        return new String[0];
    }
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (classCommunicatior != null) {
            if(values[0] > 0) {
                classCommunicatior.status(values[0]); //Als Callback für den aufursenden Aktivity das Senden des Bestellvorgangs updaten.
            }else if(values[0] == 0){
                classCommunicatior.nextAnimation(); //Animation für den nächsten Schritt einänbden.
            }
        }
    }
    @Override
    protected void onPostExecute(String[] result) {
        super.onPostExecute(result);
        if (classCommunicatior != null) {
            if(m_AllesOk) {
                try {
                    classCommunicatior.showSuccessAlert();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }else{
                try{
                    classCommunicatior.showErrorAlert();
                }catch (Error e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Setzt m_AllesOk auf true und startet den Bestellvorgang mit der Versionsabfrage.
     */
    private void startTransfer(){
        m_AllesOk = true;
        getVersion();
    }

    /**
     * Loggt die Fehlermeldung und bricht den Bestellvorgang ab.
     * @param message Fehlermeldung
     */
    private void cancelWithError(String message){
        Log.e(LOG_TAG, message);
        cancelOrderProcess();
    }

    /**
     * Wenn der Bestellschritt abgebrochen wird, wird die Session gelöscht und der Abbruch angezeigt.
     * Alle Bilder aus den Arrays werden gelöscht.
     * @throws NetworkOnMainThreadException wenn destroySession() auf dem Main Thread ausgeführt wird
     */
    public void cancelOrderProcess() throws NetworkOnMainThreadException {
        m_AllesOk = false;
        publishProgress(R.string.status_UebertragungAbgebrochen);   //Anzeige des Abbruchs
        if(!mSession.isEmpty()){
            try {
                destroySession();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(mImages != null){
            mImages.clear(); //Löscht die übergebene Anfrage
        }
    }
    //========================================= StartnITIALISIERUNG =========================================

    /**
     * SSL
     * Erstellt den OkHttpClient mit dem Zwischenzertifikat aus res/raw/dfm_intermediate.
     */
    private void initSSL()throws Exception{
        try {
            // get keystore instance
            KeyStore keyStoreBKS = KeyStore.getInstance(KEYSTORE_TYPE);
            InputStream bksInputStream = null;
            try {
                keyStoreBKS.load(null, null);

                bksInputStream = mContext.getResources().openRawResource(R.raw.dfm_intermediate);
                if (bksInputStream == null) {
                    return;
                }
                CertificateFactory cff = CertificateFactory.getInstance("X.509");
                Certificate cx = cff.generateCertificate(bksInputStream);

                if(cx == null){
                    return;
                }

                keyStoreBKS.setCertificateEntry("dfmIntermediate", cx);
            } finally {
                if (bksInputStream != null) {
                    bksInputStream.close();
                }
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStoreBKS, null);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStoreBKS);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            final X509TrustManager m_trustManger = (X509TrustManager) trustManagers[0];
            SSLContext context = SSLContext.getInstance("TLS");

            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());


            final SSLSocketFactory m_SSLSocketFactory = context.getSocketFactory();
            // Der Hostname wird mit dem Server Zertifikat abgeglichen.
            HostnameVerifier m_HostnameVerifier = OkHostnameVerifier.INSTANCE;
            okHttpClient = new OkHttpClient.Builder().sslSocketFactory(m_SSLSocketFactory, m_trustManger)
                    .hostnameVerifier(m_HostnameVerifier).build();
        } catch (Exception e) {
            cancelWithError(e.getMessage());
            throw e;
        }
    }
    //========================================= VERSION =========================================

    public Response getVersionRequest() throws IOException {
        Response vResponse;
        String getInfo = mDfmHost+"/dox/2.0/api/system";
        Request vRequest = new Request.Builder()
                .url(getInfo)
                .addHeader("X-DFM-Bird", mBirdName)
                .addHeader("Content-Encoding", "identity")
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent","dfm_client")
                .get()
                .build();
        vResponse =  okHttpClient.newCall(vRequest).execute();
        return vResponse;
    }

    private void getVersion(){
        publishProgress(R.string.status_ProgressConnectionSuccess);
        Response vResponse;
        try {
            vResponse = getVersionRequest();
            if(vResponse.code() == 200) {
                String s = vResponse.body().string();  //Response body  1x ausführen!      //Die Antwort vom DFM wird hier in einem String gespeichert
                JSONObject vVersion = new JSONObject(s);    //Das was in der String Message steht wird in ein JSON Objekt geparsed.
                mVersion = vVersion.getDouble("protocol"); //Aus dem JSOn Objekt wird der Wert welcher zum Schlüssel "protocol" gehört in die Variable mVersion gesclafft
                if(mVersion == 0){
                    m_AllesOk = false;   //Cancel Process
                }
            }else{
                cancelWithError("getVersion Responst Code: " + vResponse.code());
            }
            if(mVersion >= 2){
                if(!m_AllesOk){
                    cancelWithError("Version ist 0 - konnte nicht vom DFM abgefragt werden!");
                }else{
                    getProducts();                              //Version ist erste Untermethode, aufruf Produkte.
                }
            }else{
                cancelWithError("Version ist < 2.0");
            }
        } catch(IOException | JSONException e){
            cancelWithError(e.getMessage());
        }
    }
    //========================================= PRODUKTE =========================================
    public Response getProductsRequest() throws IOException {
        Response vResponse;
        String getInfo = mDfmHost+"/dox/2.0/api/products";
        Request vRequest = new Request.Builder()
                .url(getInfo)
                .addHeader("X-DFM-Bird", mBirdName)
                .addHeader("Content-Encoding", "identity")
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent","dfm_client")
                .get()
                .build();
        vResponse =  okHttpClient.newCall(vRequest).execute();
        return vResponse;
    }

    private void getProducts(){
        publishProgress(R.string.status_ProdukteAbgefragt);
        Response responseProducts;
        try {
            responseProducts = getProductsRequest();
            if(responseProducts.code() == 200) {
                String s = responseProducts.body().string();
                JSONArray productArray = new JSONArray(s); //Das was in der String Meesage stehty wird in ein JSON Array geparsed.
                for(int i = 0; i < productArray.length(); i++) {
                    String product = productArray.getString(i);
                    if(product.contains("10x15") || product.contains("13x18") || product.contains("15x20")) {
                        mProducts.add(product);
                    }
                }
                Log.d(LOG_TAG, "Produkte: " + mProducts);
                if (mProducts.size() < 3) {
                    m_AllesOk = false;
                }
            }
            if(mProducts.size() == 3) {
                if (!m_AllesOk) {
                    cancelWithError("Produkte nicht korrekt gefunden - konnte nicht vom DFM abgefragt werden!");
                } else {
                    createSession();
                }
            }else{
                cancelWithError("Produkte = 0");
            }
        } catch(IOException | JSONException e){
            e.printStackTrace();
            cancelWithError(e.getMessage());
        }
    }
    //========================================= SESSION =========================================
    public Response createSessionRequest()throws IOException  {
        Response responsePostSendSession;
        String sessionURL = mDfmHost+"/dox/2.0/api/account/session";
        RequestBody sessionPost = null;
        try {
            sessionPost = RequestBody.create(JSON, setSessionPostParameter());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request requestSendSession = new Request.Builder()
                .url(sessionURL)
                .addHeader("X-DFM-Bird", mBirdName)
                .addHeader("Content-Encoding", "identity")
                .addHeader("Content-Type", "application/json")
                .addHeader("charset","UTF-8")
                .addHeader("User-Agent","dfm_client")
                .post(sessionPost)
                .build();
        responsePostSendSession =  okHttpClient.newCall(requestSendSession).execute();

        return responsePostSendSession;
    }
    private void createSession(){
        publishProgress(R.string.status_SessionErstellt);
        Response responsePostSendSession;                  //Response entsteht bei Post Request
        try{
            responsePostSendSession = createSessionRequest();
            if(responsePostSendSession.code() == 200){
                String s = responsePostSendSession.body().string();  //Body der Response nur 1x lesen!
                JSONObject jsonObject = new JSONObject(s);
                JSONObject sessionInfos = jsonObject.getJSONObject("session");
                mSession = sessionInfos.getString("doxId"); //Die Session wird in mSession gespeichert!
                if(mSession.isEmpty()) {
                    Log.e(LOG_TAG, "Session ID ist 0 - konnte nicht vom DFM abgefragt werden!");
                    m_AllesOk = false;
                }else{
                    Log.d(LOG_TAG, "Session ID: " + mSession);
                }
            }else{
                Log.e(LOG_TAG, "Session erstellen Response Code: " + responsePostSendSession.code());
                m_AllesOk = false;
            }
            if(!m_AllesOk){
                cancelOrderProcess();
                return;
            }else{
                publishProgress(R.string.status_FotosHochladen);
                try {
                    Log.d(LOG_TAG,"Zu sendene Bilder: "+ mImages.toString()+"\nIndex: "+imageIndex);
                    uploadFile();
                } catch (Exception e) {
                    cancelWithError(e.getMessage());
                }
                return;
            }
        } catch(JSONException | IOException e){
            e.printStackTrace();
            cancelWithError(e.getMessage());
        }
    }

    private String setSessionPostParameter() throws JSONException {
        JSONObject jsnObj = new JSONObject();
        String deviceID =  UUID.randomUUID().toString();
        jsnObj.put("login", "dfm");
        jsnObj.put("password", "dfm");
        String API_KEY = "YOUR_API_ACCESS_KEY";
        jsnObj.put("apiAccessKey", API_KEY);
        jsnObj.put("appname", appName);
        jsnObj.put("appversion", appVersion);
        jsnObj.put("devname", deviceID);
        jsnObj.put("udid", deviceID);
        jsnObj.put("imageCount", String.valueOf(mImages.size()));

        return jsnObj.toString();
    }

    public Response destroySessionRequest(String birdname,String msession) throws IOException {
        Response responseDeleteSession;
        String sessionURL = mDfmHost+"/dox/2.0/api/account/session";
        Request requestDeleteSession = new Request.Builder()
                .url(sessionURL)
                .addHeader("X-DFM-Bird", birdname)
                .addHeader("doxId", msession)
                .addHeader("Content-Encoding", "identity")
                .addHeader("Content-Type", "application/json")
                .addHeader("charset", "UTF-8")
                .addHeader("User-Agent","dfm_client")
                .delete()
                .build();
        responseDeleteSession =  okHttpClient.newCall(requestDeleteSession).execute();
        return  responseDeleteSession;
    }

    private void destroySession() throws NetworkOnMainThreadException,IOException{
        Response responseDeleteSession;
        responseDeleteSession = destroySessionRequest(mBirdName,mSession);
        Log.d(LOG_TAG,"Session Destroied Status: " + responseDeleteSession + " ," + responseDeleteSession.message());
        if(responseDeleteSession.code() == 204){   //gelöscht markiert
            Log.d(LOG_TAG,"Session erfolgreich gel\u00f6scht");
        }
    }

    //========================================= UPLOAD FILE =========================================
    public Response uploadFileRequest(String session,String fileName,String imagepath) throws IOException  {
        File file = new File(imagepath);
        MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg; charset=utf-8");
        Request uploadFileRequest = new Request.Builder()
                .url(mDfmHost + "/dox/2.0/api/photos/" + fileName)
                .addHeader("X-DFM-Bird", mBirdName)
                .addHeader("doxId", session)
                .addHeader("Content-Encoding", "identity")
                .addHeader("Content-Type", "image/jpeg")
                .addHeader("Connection", "close")
                .addHeader("Accept","*/*")
                .addHeader("Accept-Encoding", "identity")
                .addHeader("Accept-Charset","*")
                .addHeader("Accept-Language","*")
                .addHeader("User-Agent","dfm_client")
                .post(RequestBody.create(MEDIA_TYPE_JPEG, file)) //body of Request
                .build();
        Response responseUploadFile =  okHttpClient.newCall(uploadFileRequest).execute();
        return responseUploadFile;
    }


    private void uploadFile()throws Exception{ //Hier läuft die Bildliste, es wird immer 1 Bild geladen, daher keine wirkliche Progress-Zahl im UI.
        Response responseUploadFile;
        String fileName = getImageName(mImages.get(imageIndex));     //Dateiname des aktuellen Bildes
        String imagepath =  mImages.get(imageIndex).getSourceImagePath();
        responseUploadFile = uploadFileRequest(mSession, fileName, imagepath);
        if(responseUploadFile.code() == 200){

            Log.d(LOG_TAG,"Response "+fileName+": " + responseUploadFile.body().string());
            imageIndex++;
            if(imageIndex < mImages.size()) {
                if (m_AllesOk) {
                    if (imageIndex > 0) { //Animation für das nächste Bild
                        publishProgress(0);
                    }
                    uploadFile();       //Start uploadFile() neu... Solange bis alle Bilder von der Liste hochgeladen wurden.
                }
            }else{
                if(!m_AllesOk) {
                    cancelOrderProcess();
                }else{
                    createOrder();
                }
            }
        }else{
            cancelWithError("UploadFile \"" + fileName + "\" Responsecode: " + responseUploadFile.code());
        }
    }

    //========================================= CREATE ORDER =========================================
    public Response createOrderRequest(String birdname,String msession,ArrayList<String> productlist) throws IOException  {
        Response orderResponse;
        String mOrderURL = mDfmHost+"/dox/2.0/api/orders";
        RequestBody orderPost = RequestBody.create(JSON, createOrderJSONString(mImages, productlist));
        Request requestOrder = new Request.Builder()
                .url(mOrderURL)
                .addHeader("X-DFM-Bird", birdname)
                .addHeader("doxId", msession )
                .addHeader("Content-Encoding", "identity")
                .addHeader("Content-Type", "application/json")
                .addHeader("charset","UTF-8")
                .addHeader("User-Agent","dfm_client")
                .post(orderPost)
                .build();
        orderResponse =  okHttpClient.newCall(requestOrder).execute();
        return orderResponse;
    }

    private void createOrder(){
        publishProgress(R.string.status_bestellungUebergeben);
        Response orderResponse;
        try {
            orderResponse = createOrderRequest(mBirdName,mSession,mProducts);
            if (orderResponse.code() == 200) {
                publishProgress(R.string.status_UebertragungAbgeschlossen);
            } else {
                cancelWithError("Create Order Response Code: " + orderResponse.code());
            }
        }catch(IOException e){
            cancelWithError(e.getMessage());
        }
    }

    /**
     * Das Array mit Orders wird in das Benötigte JSON-Format geparsed.
     * @param input Bestellte Bilder mit den Anzahlen je Format
     * @param products Produktbeschreibungen für 10x15, 13x18 und 15x20
     * @return JSON-String mit den Bildern je Produktbeschreibung
     */
    public String createOrderJSONString(ArrayList<Order> input, ArrayList<String> products){
        JSONObject ordersPerProduct = new JSONObject();
        int countFormat;
        String productDescription = null;
        for(int i = 0; i < input.size(); i++){
            Order image = input.get(i);
            productCountAndDescription:         //For loop, in dem die anzahl den Produkten geprüft wird und der korrekte Produktname ausgegeben wird
            for(int j = 0; j < 3; j++){
                switch (j) {
                    case 0:
                        countFormat = image.getCountformat10x15();
                        productDescription = getProduct(products, "10x15");
                        break;
                    case 1:
                        countFormat = image.getCountformat13x18();
                        productDescription = getProduct(products, "13x18");
                        break;
                    case 2:
                        countFormat = image.getCountformat15x20();
                        productDescription = getProduct(products, "15x20");
                        break;
                    default:
                        countFormat = 0;
                        break productCountAndDescription;
                }
                if (countFormat > 0) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("abk", false);
                        result.put("qty", countFormat);
                        result.put("file", getImageName(input.get(i)));
                        JSONArray order = new JSONArray();
                        order.put(result);
                        // Wenn es mehr als ein Bild mit dem gleichen Produktcode gibt, wird das in den ordersPerProduct array gesteckt.
                        if (!ordersPerProduct.isNull(productDescription)) {
                            JSONArray temp = (JSONArray) ordersPerProduct.get(productDescription);
                            for (int k = 0; k < temp.length(); k++) {
                                order.put(temp.get(k));
                            }
                        }
                        ordersPerProduct.put(productDescription, order);
                    } catch (JSONException e) {
                        cancelWithError(e.getMessage());
                    }

                }
            }
        }
        return ordersPerProduct.toString();
    }

    /**
     * Die Produktbeschreibung zum Format, gleich an welcher Stelle der DFM sie aufgelistet hat.
     */
    private String getProduct(ArrayList<String> products, String format) {
        for (String product : products) {
            if (product.contains(format)) {
                return product;
            }
        }
        return null;
    }

    private String getImageName(Order order) {
        String[] tempPath = order.getSourceImagePath().split("/");
        return tempPath[tempPath.length - 1]; //Letzter Eintrag des abgesplitteten Pfades, der Bildname
    }
}
