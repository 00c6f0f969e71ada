/*
 * Main screen that collects log lines from the service, the web server and the connection and
 * session classes into one scrolling text view. It asks for the notification permission on newer
 * Android. A switch starts or stops MyService, and its state is saved so it survives restarts.
 * Each log receiver is registered through keep() in onCreate, so onDestroy can unregister every
 * one of them. A button handler lists the attached USB devices and saves the chosen one's
 * manufacturer, product name and decimal vendor and product IDs in the "USB" preferences file.
 */
package ru.dortatro.sberbankmsb;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import ru.dortatro.SBERBANKconnect;
import ru.dortatro.sberbankmsb.androidhttpweb.TinyWebServer;

import ttk.Buffer;
import ttk.Session;

public class MainActivity extends AppCompatActivity {
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    DialogFragment ChooseUsb;
    // Приёмники логов этого экрана: снимаются при его уничтожении
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    /**
     * Records a receiver so onDestroy can unregister it, and returns the same object so
     * registration can be written inline.
     */
    private BroadcastReceiver keep(BroadcastReceiver receiver) {
        receivers.add(receiver);
        return receiver;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results carrying REQUEST_CODE_PERMISSION are handled; when every entry is granted
        // nothing is shown and the screen simply carries on.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_CODE_PERMISSION){
            // Проверяем, получены ли результаты запроса
            if (grantResults.length>0){
                // Перебираем массив полученных разрешений
                for (int i = 0; i < grantResults.length; i++){
                    // Если разрешение нам отказано, то продолжение работы невозможно
                    // в этом случае советуем пользователю зайти в настройки телефона
                    // и предоставить нашему приложению необходимые разрешения
                    if (grantResults[i]== PackageManager.PERMISSION_DENIED){
                        Toast.makeText(getApplicationContext(), "Дайте необходимые разрешения приложению!", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            else
            {
                // Android delivers an empty result array when the request is interrupted, and that
                // case is treated as a refusal too.
                Toast.makeText(getApplicationContext(), "Дайте необходимые разрешения приложению!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Request code 888 ties the callback above to the request made in onCreate; as an instance
     * field it is set before any method runs, so its place after the callback does not matter.
     */
    final int REQUEST_CODE_PERMISSION = 888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        context = getApplicationContext();
        getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // А создаём дополнительные массив на запрашиваемое разрешение формата String, формата ArrayList
        // (в нём динамически можно создавать и удалять элементы)
        final List<String> perm = new ArrayList<String>();

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on API 31 the list stays
        // empty, perm.size() is 0 and no request is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Проверяем, выдано ли разрешение на уведомления
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                perm.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if (perm.size() > 0) {
            // requestPermissions takes an array, so the list is copied into one of exactly its
            // size.
            final String[] permissions = new String[perm.size()];
            perm.toArray(permissions);

            // Запускаем запрос разрешений, указывем массив из запрашиваемых разрешений и REQUEST_CODE_PERMISSION
            // по нему мы определяем запрос именно наших разрешений
            requestPermissions(permissions, REQUEST_CODE_PERMISSION);
        }

        final TextView LogsArea = findViewById(R.id.LogsArea);
        // ScrollingMovementMethod lets the view scroll once appended lines outgrow it, and making
        // the text selectable lets the user copy log text.
        LogsArea.setMovementMethod(new ScrollingMovementMethod());
        LogsArea.setTextIsSelectable(true);

        // При получении широковещательных сообщений
        LocalBroadcastManager.getInstance(this).registerReceiver(
                keep(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // MyService.LOGS_MESSAGE is the same "Default log" key that the other
                        // receivers read as a literal; a missing extra appends the word "null",
                        // because string concatenation turns null into that text.
                        String logs = intent.getStringExtra(MyService.LOGS_MESSAGE);
                        LogsArea.append(logs+"\n");
                        Log.i("LogsArea", logs);
                    }
                }), new IntentFilter(MyService.ACTION_LOGS_MESSAGE)
        );

        // При получении широковещательных сообщений
        LocalBroadcastManager.getInstance(this).registerReceiver(
                keep(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The remaining receivers differ only in the action they listen for, taken
                        // from the sending class's ACTION_LOGS_MESSAGE constant.
                        String logs = intent.getStringExtra("Default log");
                        LogsArea.append(logs+"\n");
                        Log.i("LogsArea", logs);
                    }
                }), new IntentFilter(TinyWebServer.ACTION_LOGS_MESSAGE)
        );

        // При получении широковещательных сообщений
        LocalBroadcastManager.getInstance(this).registerReceiver(
                keep(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String logs = intent.getStringExtra("Default log");
                        LogsArea.append(logs+"\n");
                        Log.i("LogsArea", logs);
                    }
                }), new IntentFilter(SBERBANKconnect.ACTION_LOGS_MESSAGE)
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(
                keep(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String logs = intent.getStringExtra("Default log");
                        LogsArea.append(logs+"\n");
                        Log.i("LogsArea", logs);
                    }
                }), new IntentFilter(Buffer.ACTION_LOGS_MESSAGE)
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(
                keep(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String logs = intent.getStringExtra("Default log");
                        LogsArea.append(logs+"\n");
                        Log.i("LogsArea", logs);
                    }
                }), new IntentFilter(Session.ACTION_LOGS_MESSAGE)
        );

        Switch simpleSwitch = findViewById(R.id.switch1); // initiate Switch
        // The switch state lives under "serviceEnabledSwitch" in the "Prefs" file and defaults to
        // off on first launch.
        final SharedPreferences Prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        Boolean serviceEnabledSwitch = Prefs.getBoolean("serviceEnabledSwitch", false);
        // setChecked runs before the listener is attached, so restoring the saved state does not
        // fire the listener: it neither sends a second start or stop nor rewrites the preference.
        simpleSwitch.setChecked(serviceEnabledSwitch);
        if(serviceEnabledSwitch){
            // While the saved state is on, every onCreate sends another start command, and
            // MyService answers each one by launching a new server task.
            startService(new Intent(this, MyService.class));
        }

        simpleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    startService(new Intent(MainActivity.this, MyService.class));
                }else{
                    stopService(new Intent(MainActivity.this, MyService.class));
                }
                // The preference is saved after the start or stop call. apply updates the
                // in-memory value at once, so the next onCreate reads the new state even if the
                // disk write is still pending.
                SharedPreferences.Editor preferencesEditor = Prefs.edit();
                preferencesEditor.putBoolean("serviceEnabledSwitch", b);
                preferencesEditor.apply();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering each kept receiver stops log intents from reaching the TextView of a
        // destroyed activity.
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    public void ChooseUsbClick(View view)
    {
        // lines holds the labels shown in the dialog and DevicesListA holds the raw fields. Both
        // are filled in the same order, so the clicked index which picks the matching device.
        ArrayList<String> lines = new ArrayList<String>();
        // USB устройства
        final ArrayList<String[]> DevicesListA = new ArrayList<String[]>();
        // Менеджер шины USB
        UsbManager manager = (UsbManager)getSystemService(Context.USB_SERVICE);
        // Пробуем определить наличине подключеных USB устройств
        for (UsbDevice device : manager.getDeviceList().values())
        {
            // Кладём данные об устройстве
            lines.add(device.getManufacturerName()+" "+device.getProductName()+" VID:"+device.getVendorId()+" PID:"+device.getProductId());
            // IDs are stored as decimal text, so a vendor ID of 0x1234 becomes "4660".
            // Manufacturer or product names can be null, and they then show as "null" in the
            // label.
            DevicesListA.add(new String[]{device.getManufacturerName(), device.getProductName(), String.valueOf(device.getVendorId()), String.valueOf(device.getProductId())});
        }
        final String[] DevicesList =  lines.toArray(new String[0]);

        // Создаём диалоговое окно выбора устройств
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        // With no device attached the item list is empty and the dialog shows only its title.
        build.setTitle("Выберите USB устройство").setItems(DevicesList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences Prefs = getSharedPreferences("USB", Context.MODE_PRIVATE);
                SharedPreferences.Editor PrefsEditor = Prefs.edit();
                PrefsEditor.putString("ManufacturerName",DevicesListA.get(which)[0]);
                PrefsEditor.putString("ProductName",DevicesListA.get(which)[1]);
                PrefsEditor.putString("VendorId",DevicesListA.get(which)[2]);
                PrefsEditor.putString("ProductId",DevicesListA.get(which)[3]);
                // Each pick rewrites all four keys, so the stored values describe the last device
                // chosen.
                PrefsEditor.apply();
            }
        });
        // Показываем диалоговое окно
        AlertDialog PinAlert = build.create();
        PinAlert.show();
    }
}
