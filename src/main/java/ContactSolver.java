public final class ContactSolver
{
	// Box against box: separating axis on the four face axes, a reference face, and the
	// incident edge of the other box clipped against the reference face's side planes.
	// The normal points from a to b; a contact's separation is negative when the boxes overlap.
	public static int collide(Contact[] out, Body a, Body b)
	{
		// Every scratch vector and node array here is a shared static of GameScreen2. A second
		// call overwrites the first call's values, so callers must read out before calling again.
		Vec2 delta = GameScreen2.delta;
		delta.vecX = b.pos.vecX - a.pos.vecX;
		delta.vecY = b.pos.vecY - a.pos.vecY;

		// A cheap reject on extentX and extentY before any rotation work. Boxes whose centres are
		// farther apart on either world axis than the summed extents cannot touch.
		if (Math.abs(delta.vecX) > a.extentX + b.extentX || Math.abs(delta.vecY) > a.extentY + b.extentY)
		{
			return 0;
		}

		Axes rotA = GameScreen2.transform;
		Axes rotB = GameScreen2.inverseTransform;
		rotA.updateFrom(a);
		rotB.updateFrom(b);

		// The offset of the centres in the frames of a and b
		Vec2 deltaA = GameScreen2.center;
		// All values are 16.16 fixed point. Each product is taken in long and shifted back:
		// 0x10000 (1.0) times 0x30000 (3.0) gives 0x30000.
		deltaA.vecX = (int) ((rotA.axisX.vecX * (long) delta.vecX >> 16) + (rotA.axisX.vecY * (long) delta.vecY >> 16));
		deltaA.vecY = (int) ((rotA.axisY.vecX * (long) delta.vecX >> 16) + (rotA.axisY.vecY * (long) delta.vecY >> 16));
		Vec2 deltaB = GameScreen2.corner;
		deltaB.vecX = (int) ((rotB.axisX.vecX * (long) delta.vecX >> 16) + (rotB.axisX.vecY * (long) delta.vecY >> 16));
		deltaB.vecY = (int) ((rotB.axisY.vecX * (long) delta.vecX >> 16) + (rotB.axisY.vecY * (long) delta.vecY >> 16));

		// The absolute rotation of b in the frame of a
		int c11 = Math.abs((int) ((rotA.axisX.vecX * (long) rotB.axisX.vecX >> 16) + (rotA.axisX.vecY * (long) rotB.axisX.vecY >> 16)));
		int c12 = Math.abs((int) ((rotA.axisX.vecX * (long) rotB.axisY.vecX >> 16) + (rotA.axisX.vecY * (long) rotB.axisY.vecY >> 16)));
		int c21 = Math.abs((int) ((rotA.axisY.vecX * (long) rotB.axisX.vecX >> 16) + (rotA.axisY.vecY * (long) rotB.axisX.vecY >> 16)));
		int c22 = Math.abs((int) ((rotA.axisY.vecX * (long) rotB.axisY.vecX >> 16) + (rotA.axisY.vecY * (long) rotB.axisY.vecY >> 16)));

		// Penetration along a's axes: the centre distance minus both projected half sizes. A
		// positive value is a separating axis.
		Vec2 faceA = GameScreen2.extent;
		faceA.vecX = Math.abs(deltaA.vecX) - a.halfWidth - (int) ((c11 * (long) b.halfWidth >> 16) + (c12 * (long) b.halfHeight >> 16));
		faceA.vecY = Math.abs(deltaA.vecY) - a.halfHeight - (int) ((c21 * (long) b.halfWidth >> 16) + (c22 * (long) b.halfHeight >> 16));

		if (faceA.vecX > 0 || faceA.vecY > 0)
		{
			return 0;
		}

		Vec2 faceB = GameScreen2.scratchVec;
		faceB.vecX = Math.abs(deltaB.vecX) - (int) ((c11 * (long) a.halfWidth >> 16) + (c21 * (long) a.halfHeight >> 16)) - b.halfWidth;
		faceB.vecY = Math.abs(deltaB.vecY) - (int) ((c12 * (long) a.halfWidth >> 16) + (c22 * (long) a.halfHeight >> 16)) - b.halfHeight;

		if (faceB.vecX > 0 || faceB.vecY > 0)
		{
			return 0;
		}

		// The axis of least penetration, preferring a's faces (relative tolerance 0.95, absolute 0.01)
		Vec2 normal = GameScreen2.axisZ;
		int axis = 0;
		// a's x face is the starting candidate, so ties keep it.
		int separation = faceA.vecX;
		normal.vecX = deltaA.vecX > 0 ? rotA.axisX.vecX : -rotA.axisX.vecX;
		normal.vecY = deltaA.vecX > 0 ? rotA.axisX.vecY : -rotA.axisX.vecY;

		// Separations are negative, so a larger value means less overlap. With separation -0x10000
		// (-1.0) and halfHeight 0x20000, the bound is -62259 + 1310, about -0.93.
		if (faceA.vecY > (int) (62259L * separation >> 16) + (int) (655L * a.halfHeight >> 16))
		{
			axis = 1;
			separation = faceA.vecY;
			normal.vecX = deltaA.vecY > 0 ? rotA.axisY.vecX : -rotA.axisY.vecX;
			normal.vecY = deltaA.vecY > 0 ? rotA.axisY.vecY : -rotA.axisY.vecY;
		}

		if (faceB.vecX > (int) (62259L * separation >> 16) + (int) (655L * b.halfWidth >> 16))
		{
			axis = 2;
			separation = faceB.vecX;
			normal.vecX = deltaB.vecX > 0 ? rotB.axisX.vecX : -rotB.axisX.vecX;
			normal.vecY = deltaB.vecX > 0 ? rotB.axisX.vecY : -rotB.axisX.vecY;
		}

		if (faceB.vecY > (int) (62259L * separation >> 16) + (int) (655L * b.halfHeight >> 16))
		{
			axis = 3;
			// separation is not updated here because no comparison follows.
			normal.vecX = deltaB.vecY > 0 ? rotB.axisY.vecX : -rotB.axisY.vecX;
			normal.vecY = deltaB.vecY > 0 ? rotB.axisY.vecY : -rotB.axisY.vecY;
		}

		// The reference face's plane, its side planes and the incident edge of the other box
		Vec2 frontNormal = GameScreen2.axisX;
		Vec2 sideNormal = GameScreen2.axisY;
		Node[] incidentEdge = GameScreen2.edgeLines;
		Body reference = a;
		Body incident = b;
		Axes rotIncident = rotB;
		int front;
		int side;
		int negSide;
		int posSide;
		int negEdge;
		int posEdge;

		// For axes 0 and 1, a holds the reference face. Otherwise b does, and frontNormal is
		// flipped so it points out of b toward a.
		if (axis < 2)
		{
			frontNormal.vecX = normal.vecX;
			frontNormal.vecY = normal.vecY;
		}
		else
		{
			reference = b;
			incident = a;
			rotIncident = rotA;
			frontNormal.vecX = -normal.vecX;
			frontNormal.vecY = -normal.vecY;
		}

		Axes rotReference = reference == a ? rotA : rotB;
		// The reference face's plane offset: the centre's projection on frontNormal plus the half
		// size on that axis.
		front = (int) ((reference.pos.vecX * (long) frontNormal.vecX >> 16) + (reference.pos.vecY * (long) frontNormal.vecY >> 16));

		if (axis == 0 || axis == 2)
		{
			front += reference.halfWidth;
			sideNormal.vecX = rotReference.axisY.vecX;
			sideNormal.vecY = rotReference.axisY.vecY;
			side = (int) ((reference.pos.vecX * (long) sideNormal.vecX >> 16) + (reference.pos.vecY * (long) sideNormal.vecY >> 16));
			// The two side planes sit at side plus or minus the half size. The negative one is
			// tested with the negated normal, hence -side.
			negSide = -side + reference.halfHeight;
			posSide = side + reference.halfHeight;
			// These edge numbers go into the feature ids of points cut by each side plane.
			negEdge = 3;
			posEdge = 1;
		}
		else
		{
			front += reference.halfHeight;
			sideNormal.vecX = rotReference.axisX.vecX;
			sideNormal.vecY = rotReference.axisX.vecY;
			side = (int) ((reference.pos.vecX * (long) sideNormal.vecX >> 16) + (reference.pos.vecY * (long) sideNormal.vecY >> 16));
			negSide = -side + reference.halfWidth;
			posSide = side + reference.halfWidth;
			negEdge = 2;
			posEdge = 4;
		}

		computeIncidentEdge(incidentEdge, incident, rotIncident, frontNormal);

		// Clip the incident edge to the side planes: into clipLines, then back into edgeLines
		Node[] clipPoints = GameScreen2.clipLines;

		// Fewer than two points left means the edge lies beyond a side plane. Nothing is written
		// to out in that case.
		if (clipSegment(clipPoints, incidentEdge, -sideNormal.vecX, -sideNormal.vecY, negSide, negEdge) < 2)
		{
			return 0;
		}

		// The second clip writes back into edgeLines, which the loop below reads.
		if (clipSegment(incidentEdge, clipPoints, sideNormal.vecX, sideNormal.vecY, posSide, posEdge) < 2)
		{
			return 0;
		}

		int count = 0;

		for (int i = 0; i < 2; i++)
		{
			Vec2 point = incidentEdge[i].point;
			separation = (int) ((frontNormal.vecX * (long) point.vecX >> 16) + (frontNormal.vecY * (long) point.vecY >> 16)) - front;

			// Only points on or behind the reference face count, so out needs room for two
			// contacts.
			if (separation <= 0)
			{
				Contact contact = out[count];
				contact.separation = separation;
				contact.normal.vecX = normal.vecX;
				contact.normal.vecY = normal.vecY;
				// The point slid onto the reference face
				contact.pos.vecX = point.vecX - (int) ((long) separation * frontNormal.vecX >> 16);
				contact.pos.vecY = point.vecY - (int) ((long) separation * frontNormal.vecY >> 16);
				contact.feature = incidentEdge[i].feature;
				if (axis >= 2)
				{
					// Swap the edges of the two boxes in the feature id so that a's come first
					contact.feature = (contact.feature & 0xffff) << 16 | contact.feature >>> 16;
				}
				// Impulses start from zero for every new contact.
				contact.normalImpulse = 0;
				contact.tangentImpulse = 0;
				contact.biasImpulse = 0;
				count++;
			}
		}

		return count;
	}



	// The edge of box whose normal is most against frontNormal, in world space. Feature id bytes:
	// in edge 1, out edge 1 (reference box), in edge 2, out edge 2 (incident box).
	private static void computeIncidentEdge(Node[] edge, Body box, Axes rot, Vec2 frontNormal)
	{
		// frontNormal is expressed in box's frame and negated. Its larger component picks the face
		// that points most against it.
		int normalX = -(int) ((rot.axisX.vecX * (long) frontNormal.vecX >> 16) + (rot.axisX.vecY * (long) frontNormal.vecY >> 16));
		int normalY = -(int) ((rot.axisY.vecX * (long) frontNormal.vecX >> 16) + (rot.axisY.vecY * (long) frontNormal.vecY >> 16));
		int halfX = box.halfWidth;
		int halfY = box.halfHeight;

		if (Math.abs(normalX) > Math.abs(normalY))
		{
			if (normalX > 0)
			{
				// Each face lists its corners in the same winding, so edge[0] to edge[1] always
				// runs the same way round the box.
				edge[0].point.set(halfX, -halfY);
				edge[0].feature = 3 << 16 | 4 << 24;
				edge[1].point.set(halfX, halfY);
				edge[1].feature = 4 << 16 | 1 << 24;
			}
			else
			{
				edge[0].point.set(-halfX, halfY);
				edge[0].feature = 1 << 16 | 2 << 24;
				edge[1].point.set(-halfX, -halfY);
				edge[1].feature = 2 << 16 | 3 << 24;
			}
		}
		else
		{
			if (normalY > 0)
			{
				edge[0].point.set(halfX, halfY);
				edge[0].feature = 4 << 16 | 1 << 24;
				edge[1].point.set(-halfX, halfY);
				edge[1].feature = 1 << 16 | 2 << 24;
			}
			else
			{
				edge[0].point.set(-halfX, -halfY);
				edge[0].feature = 2 << 16 | 3 << 24;
				edge[1].point.set(halfX, -halfY);
				edge[1].feature = 3 << 16 | 4 << 24;
			}
		}

		for (int i = 0; i < 2; i++)
		{
			Vec2 point = edge[i].point;
			int x = point.vecX;
			int y = point.vecY;
			// Local to world: pos plus axisX times x plus axisY times y.
			point.vecX = box.pos.vecX + (int) ((rot.axisX.vecX * (long) x >> 16) + (rot.axisY.vecX * (long) y >> 16));
			point.vecY = box.pos.vecY + (int) ((rot.axisX.vecY * (long) x >> 16) + (rot.axisY.vecY * (long) y >> 16));
		}
	}



	// Keeps the part of the segment in behind the plane (normal, offset); a cut end takes clipEdge as its feature.
	private static int clipSegment(Node[] out, Node[] in, int normalX, int normalY, int offset, int clipEdge)
	{
		int count = 0;
		Vec2 first = in[0].point;
		Vec2 second = in[1].point;
		int distance0 = (int) ((normalX * (long) first.vecX >> 16) + (normalY * (long) first.vecY >> 16)) - offset;
		int distance1 = (int) ((normalX * (long) second.vecX >> 16) + (normalY * (long) second.vecY >> 16)) - offset;

		// An end lying on the plane (distance 0) is kept as is.
		if (distance0 <= 0)
		{
			out[count].point.set(first.vecX, first.vecY);
			out[count++].feature = in[0].feature;
		}

		if (distance1 <= 0)
		{
			out[count].point.set(second.vecX, second.vecY);
			out[count++].feature = in[1].feature;
		}

		// A crossing is added only when the signs differ strictly, so a touching end is never
		// added twice. out never receives more than two points.
		if (distance0 < 0 && distance1 > 0 || distance0 > 0 && distance1 < 0)
		{
			// The crossing fraction is d0/(d0-d1) in 16.16. With d0 0x10000 and d1 -0x30000 it is
			// 0x4000 (0.25). The strict sign test keeps the divisor nonzero.
			int interp = (int) (((long) distance0 << 16) / (distance0 - distance1));
			out[count].point.set(first.vecX + (int) ((long) interp * (second.vecX - first.vecX) >> 16),
					first.vecY + (int) ((long) interp * (second.vecY - first.vecY) >> 16));

			if (distance0 > 0)
			{
				// When first is cut, bytes 1 and 3 of its feature are kept and clipEdge takes byte
				// 0.
				out[count].feature = in[0].feature & 0xff00ff00 | clipEdge;
			}
			else
			{
				// When second is cut, bytes 0 and 2 of its feature are kept and clipEdge takes
				// byte 1.
				out[count].feature = in[1].feature & 0x00ff00ff | clipEdge << 8;
			}

			count++;
		}

		return count;
	}
}
