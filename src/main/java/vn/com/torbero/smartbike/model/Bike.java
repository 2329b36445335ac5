/*
 * Models a bike tracker with a Bluetooth connection state and keeps the app-wide list in
 * Constants.bikes. Only id, name, address, passkey and sim number are saved. They go to
 * preferences as one JSON array, and Jackson skips unknown keys when reading it back. The device,
 * characteristics, status and fail counters are runtime-only. Every change to the saved list (add,
 * addAndUpdate, remove, update, updateBikePassKey) first reads the saved list, then edits it and
 * writes it back with store. After each write, store reloads Constants.bikes with newly parsed
 * objects. So references to the old list or its Bike objects go stale, and runtime fields start
 * again from their defaults. The static lookups work on the in-memory list.
 */
package vn.com.torbero.smartbike.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import io.sentry.Sentry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.comparator.BikeComparator;
import vn.com.torbero.smartbike.util.PrefUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Bike {

    private static final String TAG = Bike.class.getName();

    /**
     * Connection progress runs through these values in increasing order, from 0 when no address is
     * known to 7 when ready.
     */
    public static int STATE_WAIT_TO_ADD_ADDRESS = 0;
    // BikeStatus of bike is STATE_WAIT_TO_CONNECT when address of this bike is known
    public static int STATE_WAIT_TO_CONNECT = 1;
    // BikeStatus of bike is STATE_WAIT_TO_PAIR has connected successfully
    public static int STATE_WAIT_TO_PAIR = 2;
    // BikeStatus of bike is STATE_PAIRING while pairing
    public static int STATE_PAIRING = 3;
    // BikeStatus of bike is STATE_WAIT_TO_DISCOVER_SERVICES has paired successfully
    public static int STATE_WAIT_TO_DISCOVER_SERVICES = 4;
    // BikeStatus of bike is STATE_DISCOVERING when discovering services with device
    public static int STATE_DISCOVERING = 5;
    // BikeStatus of bike is STATE_WAIT_TO_WRITE_CONFIG
    public static int STATE_WAIT_TO_WRITE_CONFIG = 6;
    // BikeStatus of bike is STATE_READY when write config successfully
    public static int STATE_READY = 7;
    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("address")
    private String address;
    /**
     * Runtime-only fields from here down are never written to JSON, so a reloaded bike has no
     * device, a status of 0 and zero fail counts.
     */
    @JsonIgnore
    private BluetoothDevice device = null;
    @JsonProperty("passkey")
    private int passKey;
    @JsonProperty("sim")
    private String phoneNumber;
    @JsonIgnore
    private Object commandCharacteristic = null;
    @JsonIgnore
    private Object configCharacteristic = null;
    @JsonIgnore
    private Object notifyCharacteristic = null;
    @JsonIgnore
    private boolean isWriteNotify = false;
    @JsonIgnore
    private int bikeStatus;
    @JsonIgnore
    private int writeConfigFailCount = 0;
    @JsonIgnore
    private int pair21FailCount = 0;

    /**
     * Used by Jackson, which fills only the properties present in the JSON.
     */
    public Bike() {
    }

    /**
     * The stored id gets the prefix while the name keeps the bare id. setPassKey(getPassKey())
     * leaves the key at its default of 0.
     */
    public Bike(String id) {
        this.setId(Constants.PRE_BIKE_ID + id);
        this.setName(id);
        this.setAddress(null);
        this.setDevice(null);
        this.setPassKey(this.getPassKey());
        this.setCommandCharacteristic(null);
        this.setConfigCharacteristic(null);
        this.setNotifyCharacteristic(null);
        this.setPhoneNumber(null);
        this.setBikeStatus(STATE_WAIT_TO_ADD_ADDRESS);
    }

    public Bike(String id, int passKey, String simNumber) {
        this.setId(Constants.PRE_BIKE_ID + id);
        // Stripping the prefix from the id just set gives a name equal to the id that was passed
        // in.
        this.setName(this.getIdWithOutPrefix());
        this.setAddress(null);
        this.setDevice(null);
        this.setPassKey(passKey);
        this.setCommandCharacteristic(null);
        this.setConfigCharacteristic(null);
        this.setNotifyCharacteristic(null);
        this.setPhoneNumber(simNumber);
        this.setBikeStatus(STATE_WAIT_TO_ADD_ADDRESS);
    }

    public Bike(String id, String simNumber) {
        this.setId(Constants.PRE_BIKE_ID + id);
        this.setName(id);
        this.setAddress(null);
        this.setDevice(null);
        this.setPassKey(this.getPassKey());
        this.setCommandCharacteristic(null);
        this.setConfigCharacteristic(null);
        this.setNotifyCharacteristic(null);
        this.setPhoneNumber(simNumber);
        this.setBikeStatus(STATE_WAIT_TO_ADD_ADDRESS);
    }

    public Bike(String id, String name, String simNumber, int passKey) {
        this.setId(Constants.PRE_BIKE_ID + id);
        this.setName(name);
        this.setAddress(null);
        this.setDevice(null);
        this.setPassKey(passKey);
        this.setCommandCharacteristic(null);
        this.setConfigCharacteristic(null);
        this.setNotifyCharacteristic(null);
        this.setPhoneNumber(simNumber);
        this.setBikeStatus(STATE_WAIT_TO_ADD_ADDRESS);
    }

    public String getId() {
        return id;
    }

    /**
     * Removes every occurrence of the prefix, not only a leading one. An id without the prefix is
     * returned as it is.
     */
    public String getIdWithOutPrefix() {

        if (!id.contains(Constants.PRE_BIKE_ID)) {
            return id;
        }
        return id.replace(Constants.PRE_BIKE_ID, "");
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getPassKey() {
        return passKey;
    }

    /**
     * The decimal digits of the key, e.g. 1234 gives {1,2,3,4}. Leading zeros are lost: a key of
     * 0123 is stored as 123 and gives {1,2,3}. A bike without a key (0) gives null.
     */
    public int[] getPassKeyIntArray() {
        // Zero and negative keys both mean no key.
        return this.getPassKey() <= 0 ? null : Bike.convertPassKey("" + this.getPassKey());
    }

    public void setPassKey(int passKey) {
        this.passKey = passKey;
    }

    public Object getCommandCharacteristic() {
        return commandCharacteristic;
    }

    public void setCommandCharacteristic(Object commandCharacteristic) {
        this.commandCharacteristic = commandCharacteristic;
    }

    public Object getConfigCharacteristic() {
        return configCharacteristic;
    }

    public void setConfigCharacteristic(Object configCharacteristic) {
        this.configCharacteristic = configCharacteristic;
    }

    public Object getNotifyCharacteristic() {
        return notifyCharacteristic;
    }

    public void setNotifyCharacteristic(Object notifyCharacteristic) {
        this.notifyCharacteristic = notifyCharacteristic;
    }

    public int getBikeStatus() {
        return bikeStatus;
    }

    public void setBikeStatus(int bikeStatus) {
        this.bikeStatus = bikeStatus;
    }

    /**
     * Sets the status on the bike passed in, not on this one. A null bike is ignored.
     */
    public void setBikeStatus(Bike bike, int bikeStatus) {
        if (bike == null) {
            return;
        }
        bike.setBikeStatus(bikeStatus);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isWriteNotify() {
        return isWriteNotify;
    }

    public void setWriteNotify(boolean writeNotify) {
        isWriteNotify = writeNotify;
    }

    public int getWriteConfigFailCount() {
        return writeConfigFailCount;
    }

    public void setWriteConfigFailCount(int writeConfigFailCount) {
        this.writeConfigFailCount = writeConfigFailCount;
    }

    public int getPair21FailCount() {
        return pair21FailCount;
    }

    public void setPair21FailCount(int pair21FailCount) {
        this.pair21FailCount = pair21FailCount;
    }

    /**
     * Keeps the saved data, including the address, and clears everything tied to the live
     * connection. This puts the bike back at the step before connecting.
     */
    public void reset() {
        this.setId(this.getId());
        this.setName(this.getName());
        this.setAddress(this.getAddress());
        this.setDevice(null);
        this.setPassKey(this.getPassKey());
        this.setCommandCharacteristic(null);
        this.setConfigCharacteristic(null);
        this.setNotifyCharacteristic(null);
        this.setPhoneNumber(this.getPhoneNumber());
        this.setWriteNotify(false);
        this.setBikeStatus(Bike.STATE_WAIT_TO_CONNECT);
        this.setWriteConfigFailCount(0);
        this.setPair21FailCount(0);
    }

    /**
     * Like reset, but also forgets the address, so the bike returns to the first state and needs
     * an address before it can connect.
     */
    public void resetAddress() {
        this.setId(this.getId());
        this.setName(this.getName());
        this.setAddress(null);
        this.setDevice(null);
        this.setPassKey(this.getPassKey());
        this.setCommandCharacteristic(null);
        this.setConfigCharacteristic(null);
        this.setNotifyCharacteristic(null);
        this.setPhoneNumber(this.getPhoneNumber());
        this.setWriteNotify(false);
        this.setBikeStatus(Bike.STATE_WAIT_TO_ADD_ADDRESS);
        this.setWriteConfigFailCount(0);
        this.setPair21FailCount(0);
    }

    /**
     * Matches the full id including the prefix, so a bare id finds nothing. Returns null when the
     * list is missing or empty.
     */
    public static Bike findBike(String id) {

        if (Constants.bikes == null || (Constants.bikes != null && Constants.bikes.size() == 0)) {
            return null;
        }
        for (Bike bike : Constants.bikes) {
            if (bike.getId().equals(id)) {
                return bike;
            }
        }
        return null;
    }

    public static int count() {

        return Constants.bikes == null ? 0 : Constants.bikes.size();

    }

    /**
     * Loads from preferences only when the list is empty, so later calls keep the in-memory list
     * and its runtime state.
     */
    public static void initBikes(Context context) {

        if (Constants.bikes == null) {
            Constants.bikes = new ArrayList<>();
        }

        if (Constants.bikes.size() == 0) {

            synchronized (Constants.bikes) {

                Constants.bikes.clear();
                Constants.bikes = Bike.getStoredBikes(context);

            }
        }
    }

    /**
     * Falls back to the first bike when nothing is selected or the saved id no longer matches. It
     * sorts the shared list first and saves that bike's id as the new selection.
     */
    public static Bike getSelectedBike() {

        if (Constants.bikes == null || (Constants.bikes != null && Constants.bikes.size() == 0)) {
            return null;
        }

        String selectedBike = PrefUtil.getString(PrefUtil.PREF_SELECTED_BIKE, null);
        if (selectedBike != null) {
            for (Bike bike : Constants.bikes) {
                if (bike.getId().equals(selectedBike)) {
                    return bike;
                }
            }
        }

        Bike.sort();
        PrefUtil.putString(PrefUtil.PREF_SELECTED_BIKE, Constants.bikes.get(0).getId());
        return Constants.bikes.get(0);
    }

    /**
     * Serializes the whole list into a single preference value, replacing what was stored before.
     * Returns false only when the JSON cannot be written, and in that case the in-memory list is
     * left alone.
     */
    public static boolean store(Context context, ArrayList<Bike> bikes) {

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ObjectMapper mapper = new ObjectMapper();
        JsonFactory factory = new MappingJsonFactory(mapper);
        JsonGenerator gen = null;
        try {
            gen = factory.createJsonGenerator(output);
            gen.writeObject(bikes);

            Log.e(TAG, "before store " + bikes.size() + " bikes");
            PrefUtil.putString(PrefUtil.PREF_STORED_BIKES, output.toString());
        } catch (IOException e) {
            Log.e(TAG, "fail to create json string " + e);
            Sentry.capture(e);
            Crashlytics.logException(e);
            return false;
        } finally {
            // Closing is done in finally and close errors are ignored, because the JSON has
            // already been copied to preferences by then.
            if (gen != null) {
                try {
                    gen.close();
                } catch (IOException e) {

                }
            }
        }

        // The reload makes Constants.bikes match exactly what was saved, with fresh objects.
        synchronized (Constants.bikes) {
            Constants.bikes = Bike.getStoredBikes(context);
        }
        return true;
    }

    /**
     * Returns a new empty list when nothing is stored or the stored text is blank.
     */
    public static ArrayList<Bike> getStoredBikes(Context context) {

        ArrayList<Bike> bikes = new ArrayList<>();

        String jsonString = PrefUtil.getString(PrefUtil.PREF_STORED_BIKES, "");
        if (jsonString != null && jsonString.trim().length() != 0) {
            JsonParser parser = null;
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new MappingJsonFactory(mapper);
            try {
                parser = factory.createParser(jsonString);
                TypeFactory typeFactory = mapper.getTypeFactory();
                bikes = mapper.readValue(parser, typeFactory.constructCollectionType(ArrayList.class,
                        Bike.class));
            } catch (IOException e) {
                Log.e(TAG, "fail to read list devices from preference " + e);
                // Unreadable JSON is erased, so the next read finds no bikes instead of failing
                // again.
                PrefUtil.putString(PrefUtil.PREF_STORED_BIKES, "");
            } finally {
                if (parser != null) {
                    try {
                        parser.close();
                    } catch (IOException e) {

                    }
                }
            }
        } else {
            Log.d(TAG, "have no bike in preference");
        }
        return bikes;
    }

    /**
     * Removes at most the first bike whose full id matches. It writes only when something was
     * removed, and that write replaces the in-memory list.
     */
    public static boolean remove(Context context, String id) {

        ArrayList<Bike> bikes = Bike.getStoredBikes(context);
        boolean isBeRemoved = false;
        for (Bike bike : bikes) {
            if (bike.getId().equals(id)) {
                // The loop breaks right after removing, so the list is never iterated again after
                // the change.
                isBeRemoved = bikes.remove(bike);
                break;
            }
        }

        if (isBeRemoved) {

            Bike.store(context, bikes);
            return true;
        }

        return false;
    }

    /**
     * A null id is rejected. Returns false when a bike with this id (without the prefix) is
     * already stored.
     */
    public static boolean add(Context context, String id, int passKey, String simNumber) {

        if (id == null) {
            Log.e(TAG, "add device: id is null");
            return false;
        }
        // Logged at error level although it is a normal event.
        Log.e(TAG, "add id = " + id);
        ArrayList<Bike> bikes = Bike.getStoredBikes(context);
        for (Bike bike : bikes) {
            // Duplicates are found by comparing the bare id with the stored id after its prefix is
            // removed.
            if (id.equals(bike.getIdWithOutPrefix())) {
                return false;
            }
        }
        bikes.add(new Bike(id, passKey, simNumber));
        Bike.store(context, bikes);
        return true;
    }

    /**
     * Returns true whenever something was saved, whether a new bike or a changed name or number,
     * and false when the id is null or nothing differs.
     */
    public static boolean addAndUpdate(Context context, String id, String name, String simNumber, int passKey) {

        if (id == null) {
            return false;
        }
        // A number longer than two characters that starts with "84" gets a "+" in front, so
        // "84901" becomes "+84901". Exactly "84" is left unchanged.
        if (simNumber != null && simNumber.length() > 2) {
            String numberPrefix = simNumber.substring(0, 2);
            if (numberPrefix != null && numberPrefix.equals("84")) {
                simNumber = "+" + simNumber;
            }
        }
        ArrayList<Bike> bikes = Bike.getStoredBikes(context);
        int action = -1;

        for (Bike bike : bikes) {
            // found by id without prefix
            if (id.equals(bike.getIdWithOutPrefix())) {
                // A new name takes priority, and a non-null number is also applied with it.
                // Otherwise only a differing non-null number counts as a change. A null name or
                // number never clears the stored value.
                if (name != null && !name.equals(bike.getName())) {
                    bike.setName(name);
                    if (simNumber != null) {
                        bike.setPhoneNumber(simNumber);
                    }
                    action = 1; // update
                    break;
                } else if (simNumber != null && !simNumber.equals(bike.getPhoneNumber())) {

                    bike.setPhoneNumber(simNumber);
                    action = 1; // update
                    break;
                } else {
                    action = 0; // do nothing
                    break;
                }
            }
        }
        // not found --> add to list
        if (action == -1) {
            bikes.add(new Bike(id, name, simNumber, passKey));
            action = 1; // update
        }

        if (action == 1) {
            Bike.store(context, bikes);
            return true;
        }
        return false;
    }

    /**
     * Copies address, number and passkey from the in-memory bikes onto the saved ones with the
     * same full id, then saves. In-memory bikes that are not saved are not added.
     */
    public static boolean update(Context context) {

        ArrayList<Bike> bikes = Bike.getStoredBikes(context);
        if (bikes == null || Constants.bikes == null) {
            return false;
        }
        for (Bike bike : bikes) {
            for (Bike cBike : Constants.bikes) {
                if (bike.getId().equals(cBike.getId())) {

                    bike.setAddress(cBike.getAddress());
                    bike.setPhoneNumber(cBike.getPhoneNumber());
                    bike.setPassKey(cBike.getPassKey());
                }
            }
        }
        return Bike.store(context, bikes);
    }

    public static void updateBikePassKey(Context context, String id, int passKey) {

        // A null id or a key of zero or less is ignored, and nothing is written.
        if (id == null || passKey <= 0) {
            return;
        }

        ArrayList<Bike> bikes = Bike.getStoredBikes(context);
        boolean isChanged = false;

        for (Bike bike : bikes) {
            // found by id
            if (bike.getId().equals(id)) {

                isChanged = true;
                bike.setPassKey(passKey);

                break;
            }
        }

        // Only a match causes a write, so an unknown id leaves both preferences and
        // Constants.bikes untouched.
        if (isChanged) {
            Bike.store(context, bikes);
        }
    }

    /**
     * Turns each character into one digit, so "0123" gives {0,1,2,3} and keeps the leading zero. A
     * non-digit character makes Integer.parseInt throw NumberFormatException.
     */
    public static int[] convertPassKey(String passkeyString) {
        if (passkeyString == null || passkeyString.equals("")) {
            return null;
        }
        int passKeyLength = passkeyString.length();
        int[] passKeyArray = new int[passKeyLength];

        for (int i = 0; i < passKeyLength; i++) {
            passKeyArray[i] = Integer.parseInt("" + passkeyString.charAt(i));
        }
        return passKeyArray;
    }

    /**
     * Uses a substring match on the full id, so a bare id or any part of an id also returns true.
     */
    public static boolean isExisted(String id) {
        if (Constants.bikes == null || (Constants.bikes != null && Constants.bikes.size() == 0)) {
            return false;
        }

        for (Bike bike : Constants.bikes) {
            if (bike.getId().contains(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sorts the shared list in place, which changes the order every reader of Constants.bikes
     * sees.
     */
    public static void sort() {
        if (Constants.bikes != null) {
            Collections.sort(Constants.bikes, new BikeComparator());
        }
    }
}
