package oracle.tmm.jta.jpa;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/** A row of schema db3's item table, as the JPA participant persists it. */
@Entity
@Table(name = "item", schema = "db3")
public class Item {
    @Id
    public String value;
}
