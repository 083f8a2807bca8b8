/*
 * Runs a batch of shell commands in a fresh su process when root is true, or sh otherwise, and
 * returns the lines the process printed to standard output, each ending in a newline.
 */
package dz.android.wifi.adb;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class SuperUser
{
    public static String RunExecCmd(StringBuilder RunExecCMD, boolean root)
    {
        StringBuilder response = new StringBuilder();
        try
        {
            Process process = Runtime.getRuntime().exec(root ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            // The trailing exit ends the shell after the batch, so readLine reaches end of stream
            // and waitFor returns; on any exception, whatever was collected so far is returned,
            // possibly an empty string.
            os.writeBytes(RunExecCMD.toString() + "\nexit\n");
            os.flush();
            os.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null)
            {
                response.append(line).append("\n");
            }
            process.waitFor();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return response.toString();
    }
}
