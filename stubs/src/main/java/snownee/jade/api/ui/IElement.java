// Stand-in for Jade: one element of a tooltip line.
package snownee.jade.api.ui;

public interface IElement {
    String getMessage();
}
