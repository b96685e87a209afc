/*
 * Turns the program arguments into one call on a hive loaded from the first argument, and leaves a
 * single text result for getMessage. The constructor does all the work: it checks the arguments,
 * loads and opens the hive, and opens the second hive that fetch operations read from. It then
 * picks the call by operation name plus argument count and commits if the operation can change the
 * hive. A caller only constructs the object and reads the message.
 */
package renlelio;

import java.io.IOException;
import java.util.Arrays;

import reg.RegHeader;

/**
 * Runs one operation on a hive given on the command line:
 * {@code HIVE OPERATION ARGUMENTS...}, the operation named as RegHeader's method. An operation
 * that changes the hive is committed and reported by getErrorText.
 */
public class CommandLine {

    private static final String USAGE = "usage: java -jar RenleLio.jar HIVE OPERATION ARGUMENTS...\n"
            + "  createKey KEY | deleteKey KEY | createValue KEY NAME TYPE DATA | modifyValue KEY NAME DATA\n"
            + "  modifyValueMulti KEY NAME ITEM [INDEX] | deleteValue KEY NAME | importReg REGFILE\n"
            + "  fetchKey | fetchKeyPreserve | fetchKeyNotRecursive OTHERHIVE KEY | fetchValue OTHERHIVE KEY NAME\n"
            + "  getValueString KEY NAME | existKey KEY | existVal KEY NAME\n"
            + "TYPE is the value type's number (1 REG_SZ, 2 REG_EXPAND_SZ, 3 REG_BINARY, 4 REG_DWORD, 7 REG_MULTI_SZ, 11 REG_QWORD)";
    private String message;

    public CommandLine(String[] args) {
        if (args.length < 2) {
            message = USAGE;
            return;
        }
        // A hive that cannot be loaded stops here, before open, with its own error text. For a
        // missing file that text starts with "Hive does not exist".
        RegHeader hive = new RegHeader(args[0]);
        if (hive.hasError()) {
            message = hive.getErrorText();
            return;
        }
        hive.open();
        String[] arg = Arrays.copyOfRange(args, 2, args.length);
        // Fetch operations read from another hive whose path is arg[0], so that hive is opened
        // before dispatch. With fewer than two arguments no hive is opened, and the switch answers
        // with the usage text.
        if (args[1].startsWith("fetch") && arg.length > 1 && !hive.fetchOpen(arg[0])) {
            message = "Cannot open hive: " + arg[0];
            return;
        }
        // Keys such as "createValue 4" match the name and the argument count together. A wrong
        // count falls to default and returns before any change or commit.
        switch (args[1] + " " + arg.length) {
            case "createKey 1":
                hive.createKey(arg[0]);
                break;
            case "deleteKey 1":
                hive.deleteKey(arg[0]);
                break;
            case "createValue 4":
                hive.createValue(arg[0], arg[1], Integer.parseInt(arg[2]), arg[3]);
                break;
            case "modifyValue 3":
                hive.modifyValue(arg[0], arg[1], arg[2]);
                break;
            case "modifyValueMulti 3":
                // With no index given, -1 is passed, and the item is appended at the end.
                hive.modifyValueMulti(arg[0], arg[1], arg[2], -1);
                break;
            case "modifyValueMulti 4":
                hive.modifyValueMulti(arg[0], arg[1], arg[2], Integer.parseInt(arg[3]));
                break;
            case "deleteValue 2":
                hive.deleteValue(arg[0], arg[1]);
                break;
            case "importReg 1":
                hive.importReg(arg[0]);
                break;
            case "fetchKey 2":
                hive.fetchKey(arg[1]);
                break;
            case "fetchKeyPreserve 2":
                hive.fetchKeyPreserve(arg[1]);
                break;
            case "fetchKeyNotRecursive 2":
                hive.fetchKeyNotRecursive(arg[1]);
                break;
            case "fetchValue 3":
                hive.fetchValue(arg[1], arg[2]);
                break;
            // Queries return directly, so they never commit and their answer is not replaced by
            // the error text.
            case "getValueString 2":
                message = hive.getValueString(arg[0], arg[1]);
                // A null string means the lookup failed, and the error text says why.
                if (message == null) {
                    message = hive.getErrorText();
                }
                return;
            case "existKey 1":
                message = String.valueOf(hive.existKey(arg[0]));
                return;
            case "existVal 2":
                message = String.valueOf(hive.existVal(arg[0], arg[1]));
                return;
            default:
                message = USAGE;
                return;
        }
        // Only matched changing operations get here, including ones that reported an error. The
        // error text is taken first so that it describes the operation. A failing commit replaces
        // it with the exception's text.
        message = hive.getErrorText();
        try {
            hive.commit();
        } catch (IOException ex) {
            message = ex.toString();
        }
    }

    public String getMessage() {
        return message;
    }
}
