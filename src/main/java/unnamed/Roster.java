/*
 * Builds the contact tree from the contact list sent at sign-on, updates buddies on presence
 * notices, and maps the view's commands to actions by their priority. findBuddy and presence walk
 * a fixed two-level tree: the root's children are Contact groups, and their children are Buddy
 * entries. The class is also the tree's comparator. The constructor records the latest instance as
 * the one that instance() returns.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The contact list: groups (Contact) holding buddies in a TreeView that it sorts, online buddies
 * first, then by name.
 */
public final class Roster extends ItemComparator implements CommandListener {

    private static Roster instance;
    /**
     * The first call to nextId returns 1.
     */
    private static int lastId;
    final TreeView view = new TreeView();

    public Roster() {
        instance = this;
        view.owner = this;
        // Priorities 4 to 7 are the values that commandAction switches on, so changing a priority
        // here means changing the matching case there.
        view.addCommand(new Command("Open", Command.ITEM, 4));
        view.addCommand(new Command("Send file", Command.ITEM, 5));
        view.addCommand(new Command("Own details", Command.SCREEN, 6));
        view.addCommand(new Command("Exit", Command.EXIT, 7));
        view.setCommandListener(this);
    }

    public static Roster instance() {
        return instance;
    }

    public static int nextId() {
        return ++lastId;
    }

    /**
     * Searches linearly and returns the first buddy whose info 0 equals the id, or null. It relies
     * on instance being set and on every grandchild of the root being a Buddy.
     */
    public static Buddy findBuddy(String id) {
        TreeNode root = instance.view.root;
        for (int i = 0; i < root.getChildCount(); i++) {
            for (int j = 0; j < root.getChild(i).getChildCount(); j++) {
                Buddy buddy = (Buddy) root.getChild(i).getChild(j).data;
                if (buddy.getInfo(0).equals(id)) {
                    return buddy;
                }
            }
        }
        return null;
    }

    public static void describe(TreeNode node, ListItem item) {
        ListEntry entry = (ListEntry) node.data;
        item.text = entry.getDisplayLabel();
        // getImageIndex is passed true only for kind 0. Kind 1 entries are drawn grey, and all
        // others black.
        item.image = entry.getImageIndex(entry.getKind() == 0);
        item.color = entry.getKind() == 1 ? 0x808080 : 0;
    }

    public final boolean isTrafficVisible() {
        return view.isShown();
    }

    public final int compare(TreeNode a, TreeNode b) {
        ListEntry x = (ListEntry) a.data;
        ListEntry y = (ListEntry) b.data;
        // A higher kind sorts first: for kinds 1 and 0 the result is 0 - 1 = -1, so the kind 1
        // entry comes first. Ties fall back to String.compareTo on the names, which is
        // case-sensitive.
        int byKind = y.getKind() - x.getKind();
        return byKind != 0 ? byKind : x.getName().compareTo(y.getName());
    }

    /**
     * Builds the tree from the server's contact list, lines of "group;id=name;id=name".
     */
    final void load(String contactList) {
        view.refreshTree();
        String[] lines = ByteUtil.split(contactList, '\n');
        for (int i = 0; i < lines.length; i++) {
            // Empty lines, such as the one after a trailing newline, are skipped.
            if (lines[i].length() == 0) {
                continue;
            }
            String[] parts = ByteUtil.split(lines[i], ';');
            // "Friends;1001=Ann;1002=Bob" gives the group Friends with two buddies, and setOffset
            // then receives 0 and 2.
            Contact group = new Contact(parts[0]);
            TreeNode node = view.addChild(null, group);
            for (int j = 1; j < parts.length; j++) {
                // Each entry after the group name must have the form id=name.
                String[] idAndName = ByteUtil.split(parts[j], '=');
                Buddy buddy = new Buddy(idAndName[0], idAndName[1]);
                view.addChild(node, buddy);
                SessionRegistry.setSessionContext(buddy);
            }
            group.setOffset(0, parts.length - 1);
            // Each group's buddies are sorted once it is filled, and the groups themselves are
            // sorted by the final call with null.
            view.sortChildren(node);
        }
        view.sortChildren(null);
    }

    /**
     * A buddy came (code 5, with its address, port and cookie as TLVs) or went (code 6).
     */
    final void presence(Response notice) throws IOException {
        boolean online = notice.code == 5;
        TreeNode root = view.root;
        for (int i = 0; i < root.getChildCount(); i++) {
            TreeNode group = root.getChild(i);
            for (int j = 0; j < group.getChildCount(); j++) {
                Buddy buddy = (Buddy) group.getChild(j).data;
                // The online check makes a repeated notice do nothing, so the group's moveBy and
                // the session level change only on a real change of state.
                if (buddy.getInfo(0).equals(notice.id) && buddy.online != online) {
                    buddy.online = online;
                    DataInputStream in = ByteUtil.openStream(notice.getBody());
                    // The body is read as tag-value pairs: readValue gives the tag, then the
                    // length, then that many bytes follow. Values are stored under an Integer tag
                    // and replace older ones. A code 6 body is read the same way.
                    while (in.available() > 0) {
                        Integer tag = new Integer(ByteUtil.readValue(in));
                        byte[] value = new byte[ByteUtil.readValue(in)];
                        in.readFully(value);
                        buddy.info.put(tag, value);
                    }
                    ((Contact) group.data).moveBy(online ? 1 : -1, 0);
                    view.sortChildren(group);
                    SessionRegistry.setSessionLevel(notice.id, online ? 1 : 0);
                    SessionRegistry.refreshSession(buddy);
                    // This break leaves only the inner loop. The outer loop goes on through the
                    // other groups, so an id listed in two groups is updated in each.
                    break;
                }
            }
        }
        // The view is invalidated even when no buddy matched.
        view.invalidate();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // When nothing is selected, entry is null, and Open and Send file do nothing.
        TreeNode node = view.getSelectedNode();
        Object entry = node == null ? null : node.data;
        switch (command.getPriority()) {
            case 4:
                if (entry instanceof Contact) {
                    view.setExpanded(node, !node.expanded);
                } else if (entry instanceof Buddy && !SessionRegistry.focusSession((Buddy) entry)) {
                    ChatSession.reply((Buddy) entry);
                }
                break;
            case 5:
                if (entry instanceof Buddy) {
                    sendFile((Buddy) entry);
                }
                break;
            case 6:
                App.showDetails();
                break;
            case 7:
                App.exit();
                break;
        }
    }

    private static void sendFile(final Buddy buddy) {
        App.ask(buddy.getName(), "file:///", TextField.URL, new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                if (command.getCommandType() != Command.OK) {
                    UiDispatcher.dispatch(19, null);
                    return;
                }
                try {
                    new Thread(new TransferTask(new FileSpec(((TextBox) displayable).getString(), buddy))).start();
                } catch (Exception e) {
                    UiDispatcher.dispatch(20, new Alert(buddy.getName(), e.getMessage(), null, AlertType.ERROR));
                }
            }
        });
    }
}
