package unnamed;

/** A component that AutoRecreateRegistry registers by class name and makes again with its no-argument constructor. */
public class RecreatableComponent {
}
