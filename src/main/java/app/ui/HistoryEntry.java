package app.ui;

/**
 * One line of a services list made by HistoryLoader: the service id, its name (code), the text
 * shown for it, its amount and its price. The closing total line has the code "S00R00U00N".
 */
public class HistoryEntry {
    private long id;

    private String code;

    private String value;

    private int quantity;

    private double amount;

    public HistoryEntry(long id, String code, String value, int quantity, double amount) {
        this.id = id;
        this.code = code;
        this.value = value;
        this.quantity = quantity;
        this.amount = amount;
    }

    public long getId() {
        return this.id;
    }

    public String getCode() {
        return this.code;
    }

    public String getValue() {
        return this.value;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public double getAmount() {
        return this.amount;
    }
}
