/*
 * When a camera is picked in a radio group, fills a spinner with that camera's resolution labels
 * and restores the index last chosen for that camera. It then records later picks. The selections
 * array is shared with the caller and holds one remembered index per camera, so switching cameras
 * back and forth keeps each camera's choice.
 */
package app.dialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.ArrayList;

import kr.belvarex.dsanapps.CameraActivity;

public class CameraResolutionListener implements RadioGroup.OnCheckedChangeListener
{
    public final CameraActivity activity;
    public final CameraPreview.CameraInfoEx[] cameras;
    public final Spinner spinner;
    public final int[] selections;

    public CameraResolutionListener(final CameraActivity activity, final CameraPreview.CameraInfoEx[] cameras, final Spinner spinner, final int[] selections)
    {
        this.activity = activity;
        this.cameras = cameras;
        this.spinner = spinner;
        this.selections = selections;
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId)
    {
        // The checked radio button id is used directly as the camera index, so ids must run 0 to
        // cameras.length - 1.
        final CameraPreview.CameraInfoEx camera = cameras[checkedId];
        final ArrayList<String> sizeLabels = activity.buildSizeLabels(camera.resolutions);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, sizeLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Enabling the spinner matters beyond looks, because the settings save listener stores a
        // resolution only when this spinner is enabled.
        spinner.setEnabled(true);
        spinner.setAdapter(adapter);
        // Restores this camera's earlier pick; for example, selections {2, 0} with camera 0
        // checked selects the third label.
        spinner.setSelection(selections[checkedId]);
        // A new listener is set on every camera change and bound to checkedId, so picks are
        // written into the slot of the camera checked now.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l)
            {
                selections[checkedId] = i;
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView)
            {
            }
        });
    }
}
