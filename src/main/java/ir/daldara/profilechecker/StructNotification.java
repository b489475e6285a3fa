/*
 * Plain holder for one notification item, filled by WebService.parseJson from its JSON fields.
 */
package ir.daldara.profilechecker;

public class StructNotification {
    public int id;
    public String title, desc, imageUrl, url, buttonText;
}
