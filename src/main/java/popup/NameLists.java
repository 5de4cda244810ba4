package popup;

import java.util.ArrayList;

/**
 * Parallel lists of the clients of a day's appointments (ScheduleDao.getEmployeeNames): display
 * names, phone numbers and message texts, matched by position.
 */
public class NameLists {
    private ArrayList<String> contactNames;

    private ArrayList<String> phoneNumbers;

    private ArrayList<String> texts;

    public NameLists(ArrayList<String> contactNames, ArrayList<String> phoneNumbers, ArrayList<String> texts) {
        this.contactNames = contactNames;
        this.phoneNumbers = phoneNumbers;
        this.texts = texts;
    }

    public ArrayList<String> getContactNames() {
        return this.contactNames;
    }

    public ArrayList<String> getPhoneNumbers() {
        return this.phoneNumbers;
    }

    public ArrayList<String> getTexts() {
        return this.texts;
    }
}
