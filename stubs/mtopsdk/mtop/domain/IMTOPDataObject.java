// Stand-in for the gateway client's request/data marker (mtopsdk): not the real library.
package mtopsdk.mtop.domain;

/** A request or data object of the gateway. */
public interface IMTOPDataObject {
}
