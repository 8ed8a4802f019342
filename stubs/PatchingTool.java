// Stand-in for the patching tool (lib/patching-tool.jar), which can't be had here. It prints the
// command it was given and the folder it runs in, and exits 0; it has no patching logic.
public class PatchingTool {
    public static void main(String[] args) {
        System.out.println("Patching tool stand-in: " + String.join(" ", args)
                + " in " + System.getProperty("user.dir"));
    }
}
