/*
 * Wraps the SP-CMS REST endpoints for apk info, categories, products, items, recommends and item
 * files. Each fetch builds its URL from a model class, sends a GET over a new HttpConnectionEx and
 * parses the body only when the last status code is exactly 200. Protected parse methods turn the
 * JSON into model objects, and parseProduct is reused for product lists, single products, and the
 * item sets nested in recommends. A non-200 status or a JSONException is logged only when
 * SpCmsConfig.DEBUG is set, and the method then returns null. IOException is declared and never
 * caught, so it reaches the caller. Purchase state is the one thing read locally rather than over
 * HTTP: it comes from TransactionDatabase through the stored Context.
 */
package jp.co.vellato.android.spcms;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.extension.net.HttpConnectionEx;
import jp.co.vellato.android.extension.net.HttpDefaultConnection;
import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;
import jp.co.vellato.android.spcms.billing.transaction.TransactionDatabase;
import jp.co.vellato.android.spcms.model.ApkInfo;
import jp.co.vellato.android.spcms.model.Category;
import jp.co.vellato.android.spcms.model.Item;
import jp.co.vellato.android.spcms.model.Product;
import jp.co.vellato.android.spcms.model.Recommend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ContentsManager<br>
 * Enable to access the SP-CMS REST API.
 * 
 */
public class ContentsManager {
    /**
     * Used only to open TransactionDatabase in isPurcahseproduct; none of the network methods read
     * it.
     */
    private Context mContext;
    
    public ContentsManager(Context context) {
        mContext = context;
    }
    
    /**
     * get apk info on server.  
     * @param format Receive data format (the request always uses json)
     * @return the result ApkInfo.
     * @throws IOException
     */
    public ApkInfo getApkInfo(String format) throws IOException {
        ApkInfo info = null;
        
        String reqUrl = ApkInfo.fetchUrl("json");
        if (SpCmsConfig.DEBUG)
            Log.d(SpCmsConfig.TAG, "RequestUrl is " + reqUrl);
        
        HttpConnectionEx con = getConnection();
        String data = con.getRequest(reqUrl);
        // Only an exact 200 counts as success. Any other code, 201 included, leaves info null and
        // logs the raw response body.
        if (con.getLastStatusCode() == RestHttpCode.HttpOk.getCode()) {
            try {
                JSONObject json = new JSONObject(data);
                // parseApkinfo returns null when the object has no "id" key, so a 200 response can
                // still give a null result.
                info = parseApkinfo(json);
                
            } catch (JSONException e) {
                // A malformed body is swallowed here, so the caller gets null rather than an
                // exception.
                if (SpCmsConfig.DEBUG)
                    Log.e(SpCmsConfig.TAG, e.getMessage(), e);
            }
        } else {
            if (SpCmsConfig.DEBUG)
                Log.d(SpCmsConfig.TAG, "Failed to getting product l" +
                		"ist at HttpCode" +
                        con.getLastStatusCode() + " , response string is \n" + data);
            
        }
        return info;
    }
    
    /**
     * Fetch all category infomation list.
     * @param format format data (the request always uses json).
     * @return List of Category, or null if failed.
     * @throws IOException 
     */
    public List<Category> fetchCategories(String format) throws IOException {
        List<Category> categories = null;
        String reqUrl = Category.categoryUrl("json");
        
        if (SpCmsConfig.DEBUG)
            Log.d(SpCmsConfig.TAG, "RequestUrl is " + reqUrl);
        
        HttpConnectionEx con = getConnection();
        
        // With DEBUG on, the whole response body is logged before the status is checked.
        final String data = con.getRequest(reqUrl);
        if (SpCmsConfig.DEBUG)
            Log.d(SpCmsConfig.TAG, data);
        if (con.getLastStatusCode() == RestHttpCode.HttpOk.getCode()) {
            try {
                // The body must be a top-level JSON array. A JSON object here throws
                // JSONException, and the method returns null.
                JSONArray array = new JSONArray(data);
                categories = parseCategories(array);
                
            } catch (JSONException e) {
                if (SpCmsConfig.DEBUG)
                    Log.e(SpCmsConfig.TAG, e.getMessage(), e);
            }
        } else {
            if (SpCmsConfig.DEBUG)
                Log.d(SpCmsConfig.TAG, "Failed to getting product l" +
                		"ist at HttpCode" +
                        con.getLastStatusCode() + " , response string is \n" + data);
            
        }
        
        return categories;
    }
    
    /**
     * Find the product by its service id in the product list (paid products included).
     * @param serviceId
     * @return Product, or null if no product has the service id.
     * @throws IOException 
     */
    public Product getProduct(final String serviceId) throws IOException {
        // Each call fetches the full list, paid products included and with no options, and then
        // scans it in order, returning the first match. A null serviceId throws
        // NullPointerException as soon as the list has any element.
        List<Product> products = getAllProducts(true, null);
        if (products != null) {
            for (Product p : products) {
                if (serviceId.equals(p.getServiceId()))
                    return p;
            }
        }
        return null;
    }

    /** 
     * Fetch the product by its id.
     * @param productId have product id on server system.
     * @return Product 
     * @throws IOException 
     */
    public Product getProduct(final int productId) throws IOException {
        Product product = null;
        String format = "json";
        String reqUrl = Product.fetchProductUrl(format, productId, null);
        
        if (SpCmsConfig.DEBUG)
            Log.d(SpCmsConfig.TAG, "RequestUrl is " + reqUrl);
        
        HttpConnectionEx con = getConnection();
        String data = con.getRequest(reqUrl);
        // A non-200 response, or a body missing any field that parseProduct requires, gives null.
        if (con.getLastStatusCode() == RestHttpCode.HttpOk.getCode()) {
            try {
                JSONObject json = new JSONObject(data);
                product = parseProduct(json);
            } catch (JSONException e) {
                if (SpCmsConfig.DEBUG)
                    Log.e(SpCmsConfig.TAG, e.getMessage(), e);
            }
        } else {
            product = null;
            if (SpCmsConfig.DEBUG)
                Log.d(SpCmsConfig.TAG, "Failed to getting product l" +
                		"ist at HttpCode" +
                        con.getLastStatusCode() + " , response string is \n" + data);
        }
        return product;
    }
    
    /**
     * Fetch all product list on server.
     * no include paid product.
     * @param option @see {@link RestAPIOptions}
     * @return List of Product
     * @throws IOException
     */
    public List<Product> getAllProducts(RestAPIOptions option) throws IOException {
        // Passing false for isQueryCharged makes getProductListBase build the URL without the paid
        // flag.
        return getProductListBase(false, option, false);
    }
    
    /**
     * Fetch all product list on server.
     * @param option @see {@link RestAPIOptions}
     * @return List of Product
     * @throws IOException
     */
    public List<Product> getAllProducts(boolean withPaid, RestAPIOptions option) throws
            IOException {
        // Passing true for isQueryCharged puts withPaid into the URL, so false and true request
        // different product sets.
        return getProductListBase(withPaid, option, true);
    }
    
    /**
     * Confirm product paid or not.
     * @param productServiceId 
     * @return true if purchase item, if not purchased return false.
     */
    public boolean isPurcahseproduct(String productServiceId) {
        boolean isPurchased;
        PaymentTransaction payment = null;
        TransactionDatabase db = null;
        try {
            // If the constructor throws, db stays null and the finally block skips close().
            // Otherwise the database is closed even when the lookup throws.
            db = new TransactionDatabase(mContext);
            payment
            = db.getTransactionByProductId(productServiceId);
        } finally {
            if (db != null)
                db.close();
        }
        // Any stored transaction for the id counts as purchased, whatever its contents. No network
        // call is made.
        isPurchased = (payment != null) ? true : false ;
        return isPurchased;
    }
    
    /**
     * fetch a list of the item in the product.<br>
     * @see Item
     * @param productId Id of product, has on your Server Product ID.
     * @return List of item,<br>
     * if failed getting item information, return null.
     */
    public List<Item> getItemList(final String format, final int productId) throws IOException {
        List<Item> itemList = null;
        

        // Unlike the other fetches, the caller's format is passed into the URL. The body is still
        // parsed as a JSON array.
        String reqUrl = Item.fetchItemList(format, productId);
        
        if (SpCmsConfig.DEBUG)
            Log.d(SpCmsConfig.TAG, "RequestUrl is " + reqUrl);

        
        HttpConnectionEx con = getConnection();
        final String data = con.getRequest(reqUrl);
        if (con.getLastStatusCode() == RestHttpCode.HttpOk.getCode()) {
            try {
                JSONArray array = new JSONArray(data);
                // A single malformed item makes parseItemList throw, so the whole list becomes
                // null rather than partial.
                itemList = parseItemList(array);
                
            } catch (JSONException e) {
                if (SpCmsConfig.DEBUG)
                    Log.e(SpCmsConfig.TAG, e.getMessage(), e);
            }
        } else {
            if (SpCmsConfig.DEBUG)
                Log.d(SpCmsConfig.TAG, "Failed to getting product l" +
                		"ist at HttpCode" +
                        con.getLastStatusCode() + " , response string is \n" + data);
            
        }
        
        return itemList;
    }
    
    /**
     * getting recommend item list.<br>
     * Contain nested product list as item set.
     * @return List of recommendInfo
     * @throws IOException
     */
    public List<Recommend> getRecommendList() throws IOException {
        List<Recommend> recomList = null;
        String format = "json";
        String reqUrl = Recommend.fetchUrl(format);
        
        if (SpCmsConfig.DEBUG)
            Log.d(SpCmsConfig.TAG, "RequestUrl is " + reqUrl);

        // Same settings as getConnection(): a new default connection for each request.
        HttpConnectionEx con = HttpDefaultConnection.createHttpConnection(
                HttpDefaultConnection.HttpExVersion.VER_4x, "http", 80, 443);
        String data = con.getRequest(reqUrl);

        if (SpCmsConfig.DEBUG)
            Log.d(SpCmsConfig.TAG, "response is" + data);
        
        final int statusCode = con.getLastStatusCode();
        if (statusCode == RestHttpCode.HttpOk.getCode()) {
            try {
                final JSONArray jsonArray = new JSONArray(data);
                // Each recommend's item sets are parsed as full products, so a bad product
                // anywhere in the response nulls the whole result.
                recomList = parseRecommendList(jsonArray);
                
            } catch (JSONException e) {
                if (SpCmsConfig.DEBUG)
                    Log.e(SpCmsConfig.TAG, e.getMessage(), e);
            }
        } else {
            if (SpCmsConfig.DEBUG)
                Log.d(SpCmsConfig.TAG, "Failed to getting product l" +
                		"ist at HttpCode" +
                        con.getLastStatusCode() + " , response string is \n" + data);
            
        }
        
        return recomList;
    }
    
    /**
     * @return number of products on server (paid products included), 0 if failed.
     * @throws IOException
     */
    public int getRegistedProductCount() throws IOException {
        // One full network fetch per call. It returns 0 both for an empty list and for a failed
        // request.
        List<Product> products = getAllProducts(true, null);
        return (products != null) ? products.size() : 0;
    }
    
    /**
     * fetch a file of item in the product. <br>
     * @param productId Server's product id
     * @param itemId Item id belong on the product. 
     * @return byte array of the item data, or null if the request failed.
     * @throws IOException
     */
    public byte[] getBinaryItem(final int productId, 
    		final int itemId, Item.ItemType type) throws IOException {
        byte[] data = null;
        String reqUrl = Item.fetchItemUrl(
                type, productId, itemId);
        
        HttpConnectionEx con = HttpDefaultConnection.createHttpConnection(
                HttpDefaultConnection.HttpExVersion.VER_4x, "http", 80, 443);
        // The body is read as raw bytes with a null second argument, and nothing is parsed.
        data = con.getByteRequest(reqUrl, null);
        final int statusCode = con.getLastStatusCode();
        // A non-200 body is discarded, so error output is never returned as item data. For
        // example, a 404 gives null.
        if (statusCode != RestHttpCode.HttpOk.getCode())
            data = null;
        
        return data;
    }
    
    /**
     * base of the original method getAllProducts
     * @param option query options
     * @return List of product
     */
    private List<Product> getProductListBase(boolean isCharged, RestAPIOptions option, boolean isQueryCharged)
                                                            throws IOException
    {
        String format = "json";
        String reqUrl;
        
        // isQueryCharged picks the URL overload. When it is false, isCharged has no effect on the
        // request.
        if (isQueryCharged) {
            reqUrl = Product.fetchAllProducts(format, isCharged);
        } else {
            reqUrl = Product.fetchAllProducts(format);
        }
        if (SpCmsConfig.DEBUG)
            Log.d(SpCmsConfig.TAG, "RequestUrl is " + reqUrl);
        
        List<Product> proList = null;
        HttpConnectionEx con = HttpDefaultConnection.createHttpConnection(
                HttpDefaultConnection.HttpExVersion.VER_4x, "http", 80, 443);
        String data = con.getRequest(reqUrl);
        if (SpCmsConfig.DEBUG)
            Log.d(SpCmsConfig.TAG, "response is" + data);
        
        final int statusCode = con.getLastStatusCode();
        // The literal 200 is the same value as RestHttpCode.HttpOk.getCode() used elsewhere.
        if (statusCode == 200) {
            try {
                final JSONArray jsonArray = new JSONArray(data);
                proList = parseProducts(jsonArray);
                
            } catch (JSONException e) {
                if (SpCmsConfig.DEBUG)
                    Log.e(SpCmsConfig.TAG, e.getMessage(), e);
            }
        } else {
            if (SpCmsConfig.DEBUG)
                Log.d(SpCmsConfig.TAG, "Failed to getting product l" +
                		"ist at HttpCode" +
                        con.getLastStatusCode() + " , response string is \n" + data);   
        }
        
        return proList;
    }
    
    
    /** **********************************
     * protected method for parse json   
     * ***********************************
     */
    
    /**
     * parse the json to ApkInfo.
     * @param json the Json object
     * @return ApkInfo object.
     * @throws JSONException 
     */
    protected ApkInfo parseApkinfo(final JSONObject json) throws JSONException {
        ApkInfo info = null;
        // The presence of "id" decides between an object and null. When "id" is present, "detail"
        // is required too, and its absence throws.
        if (json.has("id")) {
            info = new ApkInfo();
            info.setId(json.getInt("id"));
            
            info.setDetail(json.getString("detail"));
            
            // Extra names are appended in key order 01, 02, 03, and absent keys are skipped, so a
            // list position need not match the key number. With only 02 and 03 present, the list
            // holds them at positions 0 and 1.
            if (json.has("extra_info01_name"))
                info.addExtraInfoNames(json.optString("extra_info01_name"));
            
            if (json.has("extra_info02_name"))
                info.addExtraInfoNames(json.getString("extra_info02_name"));
            
            if (json.has("extra_info03_name"))
                info.addExtraInfoNames(json.getString("extra_info03_name"));
        }
        
        return info;
    }
    
    protected List<Category> parseCategories(final JSONArray array) throws JSONException {
        // The list is in array order. An element that is not a JSON object throws before any list
        // is returned.
        List<Category> categories = new ArrayList<Category>();
        for (int i=0; i<array.length(); i++) {
            Category c = new Category();
            c.setCategory(array.getJSONObject(i));
            categories.add(c);
        }
        
        return categories;
    }
    
    protected List<Product> parseProducts(JSONArray array) throws JSONException {
        final int size = array.length();
        List<Product> products = new ArrayList<Product>(size);  
        // With a size of 0 the loop is skipped and an empty list is returned, so a successful
        // empty response gives an empty list, not null.
        if (size > 0) {
            for (int i=0; i<size; i++) {
                JSONObject productJson = array.getJSONObject(i);
                Product product = parseProduct(productJson);
                
                products.add(product);
            }
        }
        
        return products;
    }
    
    protected Product parseProduct(JSONObject json) throws JSONException {
        Product product = new Product();
        // The keys id, group_name, service_id, detail, charged_item, updated_at and created_at are
        // required. If any is missing, JSONException discards this product and every list that
        // contains it.
        product.setId(json.getInt("id"));
        product.setName(json.getString("group_name"));
        product.setServiceId(json.getString("service_id"));
        product.setDetail(json.getString("detail"));
        product.setChargedProduct(json.getBoolean("charged_item"));

        // The Japanese variants are optional. optString gives an empty string when a key is
        // absent, and that empty string is still stored under "ja".
        product.setName(json.optString("group_name_ja"), "ja");
        product.setDetail(json.optString("detail_ja"), "ja");
        product.setUpdateTime(json.getString("updated_at"));
        product.setCreateTime(json.getString("created_at"));
        
        // Six slots in a fixed order, the base value then its _ja variant for 01, 02 and 03.
        // Missing keys become empty strings, so positions stay stable: extra_info02_ja is always
        // at index 3.
        ArrayList<String> extras = new ArrayList<String>(6);
        extras.add(json.optString("extra_info01"));
        extras.add(json.optString("extra_info01_ja"));
        extras.add(json.optString("extra_info02"));
        extras.add(json.optString("extra_info02_ja"));
        extras.add(json.optString("extra_info03"));
        extras.add(json.optString("extra_info03_ja"));
        product.setExtrainfos(extras);
        
        // optInt gives 0 when the key is missing. Any code other than the Advertisement code,
        // including 0, maps to NormalItem.
        int categoryCode = json.optInt("category_id");
        if (categoryCode == Product.Category.Advertisement.categoryCode()) {
            product.setCategoryId(Product.Category.Advertisement);
        } else {
            product.setCategoryId(Product.Category.NormalItem);
        }
        
        // When "items" is absent or empty, setItems is never called and the product keeps whatever
        // default Product holds.
        if (json.has("items")) {
            
        JSONArray array = json.getJSONArray("items");
            if (array.length() != 0) {
                final int size = array.length();
                List<Item> items = new ArrayList<Item>(size);
                
                for (int j=0; j<size; j++) {
                    JSONObject itemJson = array.getJSONObject(j);
                    items.add(parseItem(itemJson));
                }
                product.setItems(items);
            }
        }
        
        return product;
    }
    
    /**
     * Same result as the items loop inside parseProduct, but for a top-level array. An empty array
     * gives an empty list.
     */
    protected List<Item> parseItemList(final JSONArray array) throws JSONException {
        final int size = array.length();
        List<Item> items = new ArrayList<Item>(size);
        for (int i=0; i<size; i++) {
            JSONObject itemJson = array.getJSONObject(i);
            items.add(parseItem(itemJson));
        }
        return items;
    }
    
    protected Item parseItem(JSONObject json) throws JSONException {
        Item item = new Item();
        item.setId(json.getInt("id"));
        // name_ja is optional, but name and ctype are required. updated_at is optional here,
        // unlike in products.
        item.setName(json.optString("name_ja"), "ja");
        item.setName(json.getString("name"));
        item.setUpdateTime(json.optString("updated_at"));
        item.setType(json.getString("ctype"));
        return item;
    }
    
    protected List<Recommend> parseRecommendList(final JSONArray array) throws JSONException {
        final int listSize = array.length();
        final List<Recommend> recommendList = new ArrayList<Recommend>(listSize);
        for (int i=0; i<listSize; i++) {
            JSONObject recommendJson = array.getJSONObject(i);
            Recommend recommend = parseRecommend(recommendJson);
            recommendList.add(recommend);
        }
        
        return recommendList;
    }
    
    protected Recommend parseRecommend(JSONObject json) throws JSONException {
        Recommend recommend = new Recommend();
        recommend.setId(json.getInt("id"));
        recommend.setName(json.getString("recommend_name"));
        // Unlike products, the Japanese name is required here, so a recommend without
        // recommend_name_ja fails the whole list.
        recommend.setName(json.getString("recommend_name_ja"), "ja");
        recommend.setUpdateTime(json.getString("updated_at"));
        
        // Each item-set entry must carry all the required product keys, since it goes through
        // parseProduct.
        if (json.has("itemsets")) {
            final JSONArray array = json.getJSONArray("itemsets");
            final List<Product> productList = new ArrayList<Product>(array.length());
            for (int i=0; i<array.length(); i++) {
                JSONObject productJson  = array.getJSONObject(i);
                Product product = parseProduct(productJson);
                productList.add(product);
            }
            
            recommend.setProducts(productList);
        }
        
        return recommend;
    }
    
    
    /** *************************************
     * private method for SDK,
     * protected method for developer.     
     */
    private HttpConnectionEx getConnection() {
        // A new connection is made for each request, so ContentsManager keeps no connection state
        // between calls.
        return HttpDefaultConnection.createHttpConnection(
                HttpDefaultConnection.HttpExVersion.VER_4x, "http", 80, 443);
    }
}
