package jp.co.vellato.android.spcms;

/**
 * REST API Options support.<br>
 * Sorting, limit, offset.
 * 
 */
public class RestAPIOptions {
    public static enum SortOrder {
        OrderAsc,
        OrderDes
    }
    
    /**
     * Defaults are descending order, offset 0 and limit 0.
     */
    public SortOrder order = SortOrder.OrderDes;
    
    public int offset = 0;
    
    public int limit = 0;
}
