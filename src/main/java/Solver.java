/**
 * Holds the contact constraint between bodyA and bodyB, with two Contact slots. updateContacts
 * merges freshly found contacts, matched to old ones by feature so accumulated impulses can carry
 * over. preStep then computes lever arms, effective masses along the normal and tangent, and a
 * position-correction bias. When GameScreen2.accumulateImpulses is set, preStep also reapplies the
 * stored impulses to both bodies. Static flags on GameScreen2 switch this behaviour.
 */
public final class Solver
{
	public Contact[] contacts;

	public int count;

	public Body bodyA;

	public Body bodyB;

	public int friction;

	/**
	 * Scratch slots shared by every Solver. updateContacts points them at two GameScreen2 contacts
	 * on each call, so merges must not run concurrently.
	 */
	public static Contact[] tempContacts = new Contact[2];

	public Solver next;



	public Solver()
	{
		// Two slots fix the maximum contact count, so updateContacts needs newCount of at most 2.
		contacts = new Contact[2];
		contacts[0] = new Contact();
		contacts[1] = new Contact();
	}



	public final void preStep(int invDt)
	{
		Body bodyA = this.bodyA;
		Body bodyB = this.bodyB;
		int biasFactor = 0;

		if (GameScreen2.positionCorrection)
		{
			// 13107 is 0.2 in 16.16; with correction off, bias stays 0.
			biasFactor = 13107;
		}

		for (int i = 0; i < count; i++)
		{
			Contact contact;
			(contact = contacts[i]).relA.vecX = contact.pos.vecX - bodyA.pos.vecX;
			contact.relA.vecY = contact.pos.vecY - bodyA.pos.vecY;
			contact.relB.vecX = contact.pos.vecX - bodyB.pos.vecX;
			contact.relB.vecY = contact.pos.vecY - bodyB.pos.vecY;

			int relAX = contact.pos.vecX - bodyA.pos.vecX;
			int relAY = contact.pos.vecY - bodyA.pos.vecY;
			int relBX = contact.pos.vecX - bodyB.pos.vecX;
			int relBY = contact.pos.vecY - bodyB.pos.vecY;

			// Projects the lever arms onto the normal. r·r - (r·n)² equals the squared cross
			// product r × n, which is the rotational term weighted by invInertia below.
			int dotA = (int) ((relAX * (long) contact.normal.vecX >> 16) + (relAY * (long) contact.normal.vecY >> 16));
			int dotB = (int) ((relBX * (long) contact.normal.vecX >> 16) + (relBY * (long) contact.normal.vecY >> 16));

			// Effective mass along the contact normal
			contact.massNormal = (int) ((65536L * 65536L) / (bodyA.invMass + bodyB.invMass +
					(int) (((long) bodyA.invInertia * ((int) (((long) relAX * relAX) >> 16) + (int) (((long) relAY * relAY) >> 16) - (int) (((long) dotA * dotA) >> 16)) >> 16)) +
					(int) (((long) bodyB.invInertia * ((int) (((long) relBX * relBX) >> 16) + (int) (((long) relBY * relBY) >> 16) - (int) (((long) dotB * dotB) >> 16)) >> 16))));

			// The tangent is the normal turned a quarter turn clockwise: normal (0, 65536) gives
			// tangent (65536, 0).
			int tangentX = contact.normal.vecY;
			int tangentY = -contact.normal.vecX;
			dotA = (int) ((relAX * (long) tangentX >> 16) + (relAY * (long) tangentY >> 16));
			dotB = (int) ((relBX * (long) tangentX >> 16) + (relBY * (long) tangentY >> 16));

			// Effective mass along the contact tangent
			contact.massTangent = (int) ((65536L * 65536L) / (bodyA.invMass + bodyB.invMass +
					(int) (((long) bodyA.invInertia * ((int) (((long) relAX * relAX) >> 16) + (int) (((long) relAY * relAY) >> 16) - (int) (((long) dotA * dotA) >> 16)) >> 16)) +
					(int) (((long) bodyB.invInertia * ((int) (((long) relBX * relBX) >> 16) + (int) (((long) relBY * relBY) >> 16) - (int) (((long) dotB * dotB) >> 16)) >> 16))));

			// 655 is about 0.01 of allowed penetration, so only a separation below -655 produces
			// bias. For example, with invDt 60.0 (3932160) the factor is -786420, and a separation
			// of -65536 yields a bias of roughly 778560, about 11.9.
			contact.bias = (int) ((((long) (-biasFactor) * invDt) >> 16) * Math.min(0, contact.separation + 655) >> 16);

			if (GameScreen2.accumulateImpulses)
			{
				// Warm start: the impulse P = normalImpulse·n + tangentImpulse·t is subtracted
				// from bodyA and added to bodyB. The angular change comes from r × P scaled by
				// each body's invInertia.
				int impulseX = (int) ((contact.normalImpulse * (long) contact.normal.vecX >> 16) + (contact.tangentImpulse * (long) tangentX >> 16));
				int impulseY = (int) ((contact.normalImpulse * (long) contact.normal.vecY >> 16) + (contact.tangentImpulse * (long) tangentY >> 16));

				this.bodyA.velocity.vecX -= (int) ((bodyA.invMass * (long) impulseX) >> 16);
				this.bodyA.velocity.vecY -= (int) ((bodyA.invMass * (long) impulseY) >> 16);
				this.bodyA.angularVelocity -= (int) (((long) bodyA.invInertia * ((int) (((long) relAX * impulseY) >> 16) - (int) (((long) relAY * impulseX) >> 16))) >> 16);
				this.bodyB.velocity.vecX += (int) ((bodyB.invMass * (long) impulseX) >> 16);
				this.bodyB.velocity.vecY += (int) ((bodyB.invMass * (long) impulseY) >> 16);
				this.bodyB.angularVelocity += (int) (((long) bodyB.invInertia * ((int) (((long) relBX * impulseY) >> 16) - (int) (((long) relBY * impulseX) >> 16))) >> 16);
			}
		}
	}



	public final void updateContacts(Contact[] newContacts, int newCount)
	{
		// New contacts are staged here because writing straight into contacts could overwrite an
		// old contact that a later incoming contact still has to match.
		tempContacts[0] = GameScreen2.mergeContactA;
		tempContacts[1] = GameScreen2.mergeContactB;

		for (int i = 0; i < newCount; i++)
		{
			Contact incoming = newContacts[i];
			int foundIndex = -1;

			for (int j = 0; j < count; j++)
			{
				if (incoming.feature == contacts[j].feature)
				{
					foundIndex = j;
					break;
				}
			}

			// A matched feature keeps the old impulses when warm starting is on and restarts them
			// at zero when it is off. An unmatched contact keeps whatever impulses the incoming
			// object carries.
			if (foundIndex > -1)
			{
				Contact temp = tempContacts[i];
				Contact old = contacts[foundIndex];
				temp.copyFrom(incoming);

				if (GameScreen2.warmStarting)
				{
					temp.normalImpulse = old.normalImpulse;
					temp.tangentImpulse = old.tangentImpulse;
					temp.biasImpulse = old.biasImpulse;
				}
				else
				{
					temp.normalImpulse = 0;
					temp.tangentImpulse = 0;
					temp.biasImpulse = 0;
				}
			}
			else
			{
				tempContacts[i].copyFrom(newContacts[i]);
			}
		}

		for (int i = 0; i < newCount; i++)
		{
			contacts[i].copyFrom(tempContacts[i]);
		}

		// Slots past newCount keep stale data, but the loops that stop at count ignore them.
		count = newCount;
	}
}
