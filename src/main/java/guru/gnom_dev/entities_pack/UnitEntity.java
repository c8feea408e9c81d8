/*
 * Keeps the material units in the "units" setting as JSON objects with title t, id i and position
 * p, reseeding them from the material_units_default resource when nothing loads. getAll raises the
 * shared MaxId to the largest id it reads, and saveAll writes MaxId back with the list as maxId
 * before asking ServiceServices to update service units. getAllForServices lists the hourly types
 * first, with ids from 0, and the material units after them with ids shifted by 100.
 */
package guru.gnom_dev.entities_pack;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.ServiceServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.DBTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitEntity extends PlainListEntityBase{

    /**
     * Only ever raised by getAll; -1 until the first load.
     */
    public static int MaxId=-1;

    public UnitEntity(){
    }

    public UnitEntity(JSONObject json){
        try {
            // Title, id and position are all required; the first missing one stops loading, saves
            // the error and leaves the later fields at their defaults.
            setTitle(json.getString("t"));
            this.id = json.getInt("i");
            this.position = json.getInt("p");
        } catch (JSONException e) {
            ErrorServices.save(e);
        }
    }

    public UnitEntity(int id, String title, int position) {
        setTitle(title);
        this.id=id;
        this.position=position;
    }

    public static List<UnitEntity> getAll(){
        List<UnitEntity> units=new ArrayList<>();
        SettingsServices.getEntityListFromSettings("units",(JSONObject jo)->{
            units.add(new UnitEntity(jo));
        },DBTools.getContext().getString(R.string.material_units_default));

        for(UnitEntity ue:units)
            if (ue.id>MaxId)
                MaxId=ue.id;

        // An empty result saves the default list and reloads; the recursion ends only if the
        // default resource yields at least one unit.
        if (units.size()==0){
            SettingsServices.set("units", DBTools.getContext().getString(R.string.material_units_default));
            return getAll();
        }
        return units;
    }

    public static List<UnitEntity> getAllForServices() {
        List<UnitEntity> units=new ArrayList<>();
        // Hourly types take their array index as id, so they stay below the shifted material ids
        // while the array has fewer than 100 entries.
        String[] hours=DBTools.getContext().getResources().getStringArray(R.array.hourly_type);
        for(int i=0;i<hours.length;i++)
            units.add(new UnitEntity(i,hours[i],i));

        List<UnitEntity> materialsUnits=getAll();
        // Sorted by position so materials follow the hours in stored order; the shift works on
        // fresh copies from getAll, so unit 3 appears as 103 while the setting keeps 3.
        Collections.sort(materialsUnits, Comparator.comparingInt(o -> o.position));

        for(UnitEntity ue:materialsUnits)
            ue.id+=100;

        units.addAll(materialsUnits);
        return units;
    }

    public static void saveAll(List units) {
        SettingsServices.putEntityListToSettings("units",units,params->{
            params.put("maxId",MaxId);
            },iEntity->{
                UnitEntity unit=(UnitEntity)iEntity;
                JSONObject jo=new JSONObject();
                try {
                    jo.put("t",unit.getTitle());
                    jo.put("i",unit.id);
                    jo.put("p",unit.position);
                } catch (JSONException e) {
                    ErrorServices.save(e);
                    return null;
                }
                return jo;
        });
        ServiceServices.updateServicesUnit();
    }

    /**
     * Reloads the list from settings on each call and returns null when no stored unit has that
     * id.
     */
    public static UnitEntity getUnitById(int unitID) {
        for(UnitEntity ue:getAll())
            if (ue.id==unitID)
                return ue;
        return  null;
    }

    public static UnitEntity getFirstOfList() {
        // getAll only returns a non-empty list, since it reseeds an empty one, so index 0 exists.
        return getAll().get(0);
    }
}
