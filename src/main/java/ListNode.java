/**
 * Singly linked list node: a label, an item id (default -1) and a checked flag.
 */
public class ListNode
{
    public String text;
    public short itemId = -1;
    public boolean checked = false;
    public ListNode next = null;
}
