package model;

/**
 * One service of an appointment's services string "id:amount:price": the service id, its amount
 * (minutes on the service selection screen) and its own price, -1 meaning the catalogue price.
 */
public class ServiceSelection {
    private long serviceId;

    private int duration;

    private double price;

    public ServiceSelection(long serviceId, int duration, double price) {
        this.serviceId = serviceId;
        this.duration = duration;
        this.price = price;
    }

    public long getServiceId() {
        return this.serviceId;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public double getPrice() {
        return this.price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
