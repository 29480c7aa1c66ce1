/*
 * Checks the two ways AccumulatorManager writes an accumulator tree into the LOG folder.
 * serializeAccumulator appends one encrypted line per call to OMDiagnostic.xml. serializeSync
 * writes a plain JSON file under ConnectionInfo, named from the group's leaves. Trees are
 * AccumulatorGroups holding leaves and nested groups, and the JSON nests them by name.
 */
package app.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import app.util.DeviceIdentifier;
import app.util.EncryptionUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccumulatorManagerTest {

    @Test
    public void diagnosticTreeIsAppendedToOMDiagnosticXmlEncrypted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Set up with this application before anything in the test is encrypted.
        EncryptionUtil.init(context);
        AccumulatorGroup root = new AccumulatorGroup("Diagnostics");
        root.addLeafAccumulator(new LeafAccumulator("connectionStatus", "1"));
        AccumulatorGroup network = new AccumulatorGroup("Network");
        network.addLeafAccumulator(new LeafAccumulator("ssid", "Cafe"));
        root.addAccumulator(network);
        AccumulatorManager manager = AccumulatorManager.getInstance();
        assertTrue(manager.addAccumulator(root));
        // The manager is a shared singleton, so root is found again by its name.
        assertEquals(root, manager.getAccumulator("Diagnostics"));

        manager.serializeAccumulator(context, manager.getAccumulator("Diagnostics"));
        // Two calls must give exactly two lines, so the file is expected to start out empty.
        manager.serializeAccumulator(context, root);

        File file = new File(context.getDir("LOG", Context.MODE_PRIVATE), "OMDiagnostic.xml");
        String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
        assertEquals(2, lines.length);
        // each line is the group's JSON, encrypted with the device key (AES/CBC, Base64 on one line)
        String key = DeviceIdentifier.getSecuredDeviceId(context).substring(0, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"),
                new IvParameterSpec("3260S3cureforsal".getBytes()));
        // NO_WRAP matches a Base64 line without breaks. The second line is decrypted, though both
        // calls wrote the same tree.
        String plain = new String(cipher.doFinal(Base64.decode(lines[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        JSONObject tree = new JSONObject(plain).getJSONObject("Diagnostics");
        assertEquals("1", tree.getString("connectionStatus"));
        assertEquals("Cafe", tree.getJSONObject("Network").getString("ssid"));
    }

    @Test
    public void connectionInfoIsWrittenAsJsonNamedAfterTimeSsidAndSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccumulatorGroup info = new AccumulatorGroup("ConnectionInfo");
        info.addLeafAccumulator(new LeafAccumulator("DeviceTime", "01/31/2020 13:05:09"));
        info.addLeafAccumulator(new LeafAccumulator("baseSessionId", "s1"));
        AccumulatorGroup network = new AccumulatorGroup("NetworkInfo");
        network.addLeafAccumulator(new LeafAccumulator("ssid", "Cafe"));
        info.addAccumulator(network);

        AccumulatorManager.getInstance().serializeSync(context, info);

        File json = new File(new File(context.getDir("LOG", Context.MODE_PRIVATE), "ConnectionInfo"),
                "20200131T130509Z-Cafe-s1.json");
        assertTrue(json.exists());
        JSONObject tree = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
        assertEquals("Cafe", tree.getJSONObject("ConnectionInfo").getJSONObject("NetworkInfo").getString("ssid"));
    }
}
