/*
 * Builds the program's input settings. The constructor sets the defaults, and parseParams then
 * reads the operation and amounts from the command-line arguments and finishes by reading
 * pinpad.ini. The ini file can change the serial port and add the RemoteUi flag. The copy
 * constructor duplicates all five values, and logParameters prints them to standard output.
 */
package ru.landetia;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Входные параметры программы
 */
public class Parameters {

    private byte serialPort;
    private UposOperation operation;
    private long amount;
    private long amountAdditional;
    private long flags;

    private static final String paramsFileName = "pinpad.ini";
    private static final String serialPortSectionName = "ComPort";
    private static final String defaultSerialPort = "9";
    private static final String showScreensSectionName = "ShowScreens";
    private static final String defaultShowScreens = "0";

    public Parameters() {
        // The default port is 9, and it stays 9 unless the ini file supplies a valid ComPort
        // value.
        serialPort = Byte.valueOf(defaultSerialPort);
        amount = 0;
        amountAdditional = 0;
        // Flags always start with TlvResponse, so the ini file can add bits but never remove this
        // one.
        flags = UposCommandFlags.TlvResponse.getFlagValue();
    }

    public Parameters(Parameters params) {
        serialPort = params.serialPort;
        operation = params.operation;
        amount = params.amount;
        amountAdditional = params.amountAdditional;
        flags = params.flags;
    }

    public byte getSerialPort() {
        return serialPort;
    }

    public UposOperation getOperation() {
        return operation;
    }

    public long getAmount() {
        return amount;
    }

    public long getAmountAdditional() {
        return amountAdditional;
    }

    public long getFlags() {
        return flags;
    }

    /**
     * Properties reads key=value lines from pinpad.ini in the working directory. Any exception
     * keeps whatever was set before it, so a valid ComPort followed by a bad ShowScreens value
     * still changes the port. A value outside the byte range, such as 300, throws and is reported
     * as a wrong format.
     */
    private void parseIniFile() {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(paramsFileName))) {
            props.load(in);
            serialPort = Byte.valueOf(props.getProperty(serialPortSectionName, defaultSerialPort));
            if (Byte.valueOf(props.getProperty(showScreensSectionName, defaultShowScreens)) != 0) {
                // With ShowScreens=1 the flags become 0x400 | 0x80000000 = 0x80000400.
                flags |= UposCommandFlags.RemoteUi.getFlagValue();
            }
        } catch (Exception e) {
            System.out.println("Parameters file " + paramsFileName + " is absent or has wrong format");
            System.out.println("Default settings will be used");
        }
    }

    /**
     * args[0] names the operation, and an empty array throws before any check. The count compared
     * with getParametersNum includes args[0] itself.
     */
    public void parseParams(String[] args) throws Exception {
        operation = UposOperation.getUposOperation(args[0]);
        if (args.length != operation.getParametersNum()) {
            throw new Exception("Incorrect parameters num for operation " + operation.name());
        }
        // Any other operation leaves both amounts at their current values, which are 0 after the
        // default constructor. Amounts that are not numbers throw NumberFormatException.
        switch (operation) {
            case Purchase:
            case Cash:
            case Refund:
                amount = Long.parseLong(args[1]);
                break;
            case PurchaseWithCashback:
                amount = Long.parseLong(args[1]);
                amountAdditional = Long.parseLong(args[2]);
                break;
        }
        // The ini file is read only after the arguments parse without error.
        parseIniFile();
    }

    public void logParameters() {
        System.out.println("COM port: " + serialPort);
        System.out.println("Operation: " + operation);
        System.out.println("Amount: " + amount);
        if (operation != null) {
            // Comparing names gives the same result as comparing the enum constants directly.
            if (operation.name().equals(UposOperation.PurchaseWithCashback.name())) {
                System.out.println("Amount additional: " + amountAdditional);
            }
        }
        // Default flags print as 00000400, and flags with RemoteUi print as 80000400.
        System.out.println(String.format("Flags: %08X", flags));
    }
}
