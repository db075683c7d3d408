/*
 * Holds the lamp screen's state for one structure and room, loaded through LampModel and published
 * as LiveData. reload first fetches the structure's rooms, marks rooms named "hidden" and offers
 * the rest as classrooms, then fetches the room's devices and publishes them minus those in hidden
 * rooms. Power commands change the lamps locally at once, send the command, and three seconds
 * after the reply refetch the devices without the loading flag. A main-thread Handler holds at
 * most one pending refetch, and each new command cancels it.
 */
package app.lamp;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.json.ResultCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tw.com.gartavan.app.scss12.schapp.models.ems.app_lamp.model.Entity.ClassroomEntity;
import tw.com.gartavan.app.scss12.schapp.models.ems.app_lamp.model.Entity.LampEntity;
import tw.com.gartavan.app.scss12.schapp.models.ems.app_lamp.model.Entity.RoomEntity;

import ems.lamp.LampModel;

public class LampViewModel extends ViewModel {
    private final LampModel repository = new LampModel();
    /**
     * Runs delayed refetches on the main thread, where LiveData setValue must be called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Current lamp list; power commands change its entries in place and republish the same list.
     */
    private final MutableLiveData lampsLive = new MutableLiveData<>();
    private final MutableLiveData loadingLive = new MutableLiveData<>(false);
    private final MutableLiveData errorLive = new MutableLiveData<>();
    /**
     * Carries the classroom list built from the last successful room fetch.
     */
    private final MutableLiveData processingLive = new MutableLiveData<>();
    private final MutableLiveData classroomNameLive = new MutableLiveData<>();

    private String structureId = "structure_e820efcf-6281-4f45-b5c4-9d259ece4326";
    private String roomId = "";
    /**
     * Ids of rooms named "hidden"; rebuilt on each room fetch and read by both the classroom and
     * the lamp filtering.
     */
    private Set hiddenRoomIds = new HashSet<>();

    public LampViewModel() {
        // no classroom chosen yet: the fallback structure, shown as the default classroom
        applyClassroom(null);
    }

    /**
     * Maps null and the literal text "null" to an empty string, e.g. a room id of "null" is
     * treated as no room id.
     */
    private String orEmpty(String text) {
        if (text == null || "null".equals(text)) {
            return "";
        }
        return text;
    }

    private void scheduleRefresh(boolean showLoading, long delayMs) {
        // Clearing every pending message first keeps at most one refetch queued; a newer request
        // replaces the older one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> refreshLamps(showLoading), delayMs);
    }

    /**
     * A null classroom, an empty structure id or an empty name each fall back to the defaults; the
     * room id may stay empty.
     */
    private void applyClassroom(ClassroomEntity classroom) {
        String defaultStructureId = "structure_e820efcf-6281-4f45-b5c4-9d259ece4326";
        String defaultClassroomName = "預設教室";
        if (classroom == null) {
            structureId = defaultStructureId;
            roomId = "";
            classroomNameLive.setValue(defaultClassroomName);
            return;
        }

        String newStructureId = orEmpty(classroom.getStructureId());
        String newRoomId = orEmpty(classroom.getRoomId());
        String classroomName = orEmpty(classroom.getClassroomName());
        structureId = newStructureId.isEmpty() ? defaultStructureId : newStructureId;
        roomId = newRoomId;
        classroomNameLive.setValue(classroomName.isEmpty() ? defaultClassroomName : classroomName);
    }

    /**
     * Collects ids of rooms whose trimmed name equals "hidden" ignoring case, e.g. " Hidden "
     * counts; rooms without an id are skipped and a null list gives an empty set.
     */
    private Set collectHiddenRooms(List rooms) {
        Set nextHiddenRoomIds = new HashSet<>();
        if (rooms == null) {
            return nextHiddenRoomIds;
        }
        for (RoomEntity room : (List<RoomEntity>) rooms) {
            if (room == null) {
                continue;
            }
            String roomName = orEmpty(room.getName()).trim();
            String currentRoomId = orEmpty(room.getRoomId());
            if ("hidden".equalsIgnoreCase(roomName) && !currentRoomId.isEmpty()) {
                nextHiddenRoomIds.add(currentRoomId);
            }
        }
        return nextHiddenRoomIds;
    }

    /**
     * The rooms the classroom chooser offers: those of the structure that are not hidden, each with its name.
     */
    private List collectClassrooms(List rooms) {
        // Reads hiddenRoomIds, so it must run after the set for this room list is stored. Ids and
        // names are copied as given, without the null-text cleanup.
        List classrooms = new ArrayList<>();
        for (RoomEntity room : rooms == null ? new ArrayList<RoomEntity>() : (List<RoomEntity>) rooms) {
            if (room == null || hiddenRoomIds.contains(orEmpty(room.getRoomId()))) continue;
            ClassroomEntity classroom = new ClassroomEntity();
            classroom.setStructureId(structureId);
            classroom.setRoomId(room.getRoomId());
            classroom.setClassroomName(room.getName());
            classrooms.add(classroom);
        }
        return classrooms;
    }

    /**
     * Returns the given list itself when nothing is hidden; otherwise a new list without null
     * lamps or lamps in hidden rooms, e.g. hidden {r2} with lamps in r1 and r2 keeps only the r1
     * lamp.
     */
    private List filterLampsByHidden(List lamps) {
        if (lamps == null || hiddenRoomIds.isEmpty()) {
            return lamps;
        }
        List filteredLamps = new ArrayList<>();
        for (LampEntity lamp : (List<LampEntity>) lamps) {
            if (lamp == null) {
                continue;
            }
            String lampRoomId = orEmpty(lamp.getRoomId());
            if (hiddenRoomIds.contains(lampRoomId)) {
                continue;
            }
            filteredLamps.add(lamp);
        }
        return filteredLamps;
    }

    /**
     * Returns the first lamp in the published list with this device id, or null when the list or
     * the id is missing.
     */
    private LampEntity findLampByDevice(String deviceId) {
        List currentLamps = (List) lampsLive.getValue();
        if (currentLamps == null || deviceId == null) {
            return null;
        }
        for (LampEntity lamp : (List<LampEntity>) currentLamps) {
            if (lamp == null || !deviceId.equals(lamp.getDeviceId())) {
                continue;
            }
            return lamp;
        }
        return null;
    }

    private void fetchLamps() {
        repository.fetchRooms(structureId, new ResultCallback() {
            public void onResult(List result) {
                // The hidden set is stored before collectClassrooms and the device fetch, since
                // both read it.
                hiddenRoomIds = collectHiddenRooms(result);
                processingLive.setValue(collectClassrooms(result));
                fetchRoomLamps(true);
            }

            @Override
            public void onError(String err) {
                // A failed room fetch clears the hidden set and leaves the classroom list
                // unchanged, but the devices are still loaded.
                hiddenRoomIds = new HashSet<>();
                fetchRoomLamps(true);
            }

            @Override
            public void onSuccess(Object result) {
                onResult((List) result);
            }
        });
    }

    /**
     * Refetches devices only; the room list and hidden set stay as they are.
     */
    private void refreshLamps(boolean showLoading) {
        fetchRoomLamps(showLoading);
    }

    private void fetchRoomLamps(boolean showLoading) {
        // Loads the devices of the current structure and room; showLoading decides whether the
        // reply also clears the loading flag, so background refetches leave it untouched.
        repository.fetchDevices(structureId, roomId, new ResultCallback() {
            public void onResult(List result) {
                if (showLoading) {
                    loadingLive.setValue(false);
                }
                List filteredResult = filterLampsByHidden(result);
                lampsLive.setValue(filteredResult);
            }

            @Override
            public void onError(String err) {
                if (showLoading) {
                    loadingLive.setValue(false);
                }
                errorLive.setValue(err);
            }

            @Override
            public void onSuccess(Object result) {
                onResult((List) result);
            }
        });
    }

    /**
     * Changes the target and then runs a full reload, so rooms, hidden set and devices are fetched
     * for the new structure.
     */
    public void setClassroom(ClassroomEntity classroom) {
        applyClassroom(classroom);
        reload();
    }

    public void setAllLamps(String power) {
        // Cancels a pending refetch so it cannot publish older state over the change made here.
        handler.removeCallbacksAndMessages(null);
        loadingLive.setValue(true);
        errorLive.setValue(null);

        // Only the exact text "on" switches lamps on locally; any other value, null included,
        // switches them off, while the raw value goes to the command.
        boolean isOn = "on".equals(power);
        List currentLamps = (List) lampsLive.getValue();
        if (currentLamps != null) {
            for (LampEntity lamp : (List<LampEntity>) currentLamps) {
                // Offline lamps keep their shown state.
                if (lamp == null || !lamp.getIsOnline()) {
                    continue;
                }
                lamp.setIsOn(isOn);
            }
            // Republishing the same list object still notifies observers, since setValue always
            // dispatches.
            lampsLive.setValue(currentLamps);
        }

        // The whole current list, which may be null, is sent. Success and error both clear loading
        // and schedule a quiet refetch after 3000 ms, so the shown states are corrected from the
        // devices either way.
        repository.sendBatchCommand(structureId, currentLamps, power, new ResultCallback() {
            public void onResult(String result) {
                loadingLive.setValue(false);
                scheduleRefresh(false, 3000);
            }

            @Override
            public void onError(String err) {
                loadingLive.setValue(false);
                errorLive.setValue(err);
                scheduleRefresh(false, 3000);
            }

            @Override
            public void onSuccess(Object result) {
                onResult((String) result);
            }
        });
    }

    public void setLampPower(String deviceId, boolean isOn) {
        LampEntity selectedLamp = findLampByDevice(deviceId);
        // An unknown device changes nothing and sends no command.
        if (selectedLamp == null) {
            return;
        }

        handler.removeCallbacksAndMessages(null);
        loadingLive.setValue(true);
        errorLive.setValue(null);

        selectedLamp.setIsOn(isOn);
        lampsLive.setValue((List) lampsLive.getValue());

        String power = isOn ? "on" : "off";

        repository.sendCommand(structureId, deviceId, power, new ResultCallback() {
            public void onResult(String result) {
                loadingLive.setValue(false);
                scheduleRefresh(false, 3000);
            }

            @Override
            public void onError(String err) {
                loadingLive.setValue(false);
                errorLive.setValue(err);
                scheduleRefresh(false, 3000);
            }

            @Override
            public void onSuccess(Object result) {
                onResult((String) result);
            }
        });
    }

    @Override
    protected void onCleared() {
        // Drops the queued refetch so it does not run after the model is gone.
        handler.removeCallbacksAndMessages(null);
        super.onCleared();
    }

    public LiveData getProcessingLive() {
        return processingLive;
    }

    public LiveData<String> getErrorLive() {
        return errorLive;
    }

    public LiveData<List> getLampsLive() {
        return lampsLive;
    }

    public LiveData<Boolean> getLoadingLive() {
        return loadingLive;
    }

    public LiveData<String> getClassroomNameLive() {
        return classroomNameLive;
    }

    /**
     * Shows loading and clears any old error before the room fetch; the device fetch that follows
     * clears loading again.
     */
    public void reload() {
        loadingLive.setValue(true);
        errorLive.setValue(null);
        fetchLamps();
    }
}
